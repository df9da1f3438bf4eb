/*
 * Shows one photo at a time from a list of user-submitted photo ids passed in the fragment
 * arguments. The user can step through the list with wrap-around, like, report or delete the
 * photo, or pick it for tattooing, and the photo's author is shown in a header. Each image load
 * goes through a TaskManager: its callback puts the bitmap into the EffectView, and on failure it
 * hands control to the host activity through openPhotoViewer. Author lookups run on a
 * single-thread executor and post back to the UI thread through setAuthorLoading, which then calls
 * loadAuthorPhoto. showPhotoAt sets the shared photoId and photoHash, which the like, report and
 * delete checks read from UsersContentDatabase, so it must run before any of them.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.EffectView;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.LoadRequest;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.ReusableLoadImageTask;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.TattooBaseFragment;
import com.mobile.bizo.tattoolibrary.TattooCallback;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto.ReportIssue;
import com.mobile.bizo.widget.FontHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UsersContentViewer extends TattooBaseFragment {

    /**
     * Argument key for the int array of photo ids to page through; showPhotoAt takes it modulo its
     * length, so it must not be empty.
     */
    public static final String PHOTOS_IDS = "photosIds";
    /**
     * Argument key for the current position in PHOTOS_IDS; showPhotoAt writes the wrapped index
     * back here, so the arguments also hold the viewer's current position.
     */
    public static final String PHOTO_INDEX = "photoIndex";
    /**
     * Boolean argument keys read through getBooleanArgument; a missing key or missing arguments
     * counts as false, meaning shown.
     */
    public static final String HIDE_AUTHOR = "hideAuthor";
    public static final String HIDE_LIKE = "hideLike";
    public static final String HIDE_NAVIGATION = "hideNavigation";

    /**
     * Layout weight unit for the options popup container: updateOptionsLayout sets 170 when the
     * delete option is visible and 85 when it is gone.
     */
    protected static final int WEIGHT_BASE = 85;

    /**
     * Must be implemented by the host activity; onAttach casts the activity to it.
     */
    public interface OnUsersContentViewerActionCallback {

        /**
         * Called from the tattoo button with getPhotoUri's result, which is the local file when it
         * has been downloaded and the remote URL otherwise.
         */
        void onPhotoSelected(UsersContentViewer viewer, Uri photoUri);
        
        /**
         * Called from openPhotoViewer; reload is true when the load's failure runnable ran, and
         * false when a finished result was not successful.
         */
        void onPhotoSelectedWithReload(UsersContentViewer viewer, Uri photoUri, boolean reload);

        void onAuthorSelected(UsersContentViewer viewer, UsersContentAuthor author);

    }
    
    /**
     * createReportDialog calls this only with a non-null issue picked in the list.
     */
    public interface OnReportIssueSelectedCallback {
        
        void onReportIssueSelected(UsersContentPhoto.ReportIssue issue);

    }

    /**
     * The host activity, set in onAttach.
     */
    protected OnUsersContentViewerActionCallback actionCallback;
    /**
     * Single-thread executor for author fetches, created in onCreateView and shut down and nulled
     * in onDestroyView; loadAuthor submits nothing while it is null.
     */
    protected ExecutorService executor;
    
    protected ViewGroup rootLayout;
    protected EffectView photoImage;
    protected ViewGroup deleteLayout;
    protected ViewGroup tattooLayout;
    protected TextFitTextView deleteText;
    protected TextFitTextView tattooText;
    protected TextFitTextView likeText;
    protected TextFitTextView prevImageText;
    protected TextFitTextView nextImageText;

    protected View deleteButton;
    protected View tattooButton;
    protected View likeButton;
    protected View prevButton;
    protected View nextButton;
    
    protected View likeLayout;
    protected View prevLayout;
    protected View nextLayout;
    protected View deleteSeparator;
    protected View tattooSeparator;

    protected View optionsButton;
    protected TextFitTextView reportText;
    protected LinearLayout optionsContainer;
    protected ViewGroup deleteOption;
    protected PopupWindow optionsPopup;

    protected ViewGroup authorContainer;
    protected ImageView authorPhoto;
    protected TextView authorName;
    protected ProgressBar authorLoading;
    
    protected AlertDialog reportDialog;
    protected AlertDialog deleteDialog;
    /**
     * Runs the image load tasks and delivers them either to the TattooCallback or to the failure
     * runnable built in onCreateView.
     */
    protected TaskManager photoViewerController;
    /**
     * The last submitted author fetch, cancelled before a new one is submitted so a stale fetch is
     * interrupted.
     */
    protected Future<?> authorFuture;
    /**
     * Written from the executor thread by loadAuthor and read on the UI thread; it matches the
     * shown photo only when isPhotoAuthorLoaded is true.
     */
    protected UsersContentAuthor author;
    /**
     * Author hash of the current photo from the database, or null when the lookup threw.
     */
    protected String photoHash;
    /**
     * Non-null only while the view works with the activity's shared bitmap, which is taken in
     * showPhotoAt and kept in onTaskFinished only when the result is that same bitmap.
     */
    protected Bitmap currentBitmap;
    /**
     * An openPhotoViewer action held back because the fragment state was already saved; onResume
     * runs it once.
     */
    protected Runnable pendingAction;
    protected int photoId;
    /**
     * Set by the failure runnable; once it is set, any later finished load has its bitmap recycled
     * instead of shown.
     */
    protected boolean imageFailed;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host activity that does not implement the callback fails here with a
        // ClassCastException.
        try {
            actionCallback = (OnUsersContentViewerActionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentViewerActionSelectedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_content_viewer, container, false);

        rootLayout = (ViewGroup) view.findViewById(R.id.usersContentViewer_root);
        photoImage = (EffectView) view.findViewById(R.id.usersContentViewer_image);
        deleteLayout = (ViewGroup) view.findViewById(R.id.usersContentViewer_deleteLayout);
        deleteButton = view.findViewById(R.id.usersContentViewer_delete);
        tattooLayout = (ViewGroup) view.findViewById(R.id.usersContentViewer_tattooLayout);
        tattooButton = view.findViewById(R.id.usersContentViewer_tattoo);
        likeButton = view.findViewById(R.id.usersContentViewer_like);
        prevButton = view.findViewById(R.id.usersContentViewer_prevImage);
        nextButton = view.findViewById(R.id.usersContentViewer_nextImage);
        deleteSeparator = view.findViewById(R.id.usersContentViewer_deleteSeparator);
        tattooSeparator = view.findViewById(R.id.usersContentViewer_tattooSeparator);
        likeLayout = view.findViewById(R.id.usersContentViewer_likeLayout);
        prevLayout = view.findViewById(R.id.usersContentViewer_prevLayout);
        nextLayout = view.findViewById(R.id.usersContentViewer_nextLayout);
        
        // Binds the action labels before updateActionLabels (run later through showCurrentPhoto)
        // sets their text.
        bindTextViews(view);

        likeLayout.setVisibility(isLikeHidden() ? View.GONE : View.VISIBLE);
        prevLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);
        nextLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);

        authorContainer = (ViewGroup) view.findViewById(R.id.usersContentViewer_authorContainer);
        authorPhoto = (ImageView) view.findViewById(R.id.usersContentViewer_authorPhoto);
        authorName = (TextView) view.findViewById(R.id.usersContentViewer_authorName);
        authorLoading = (ProgressBar) view.findViewById(R.id.usersContentViewer_authorLoading);

        // Created before showCurrentPhoto at the end of this method, because that call may submit
        // an author fetch.
        executor = Executors.newSingleThreadExecutor();
        
        // INVISIBLE rather than GONE, so the header keeps its space even when the author is
        // hidden.
        authorContainer.setVisibility(isAuthorHidden() ? View.INVISIBLE : View.VISIBLE);

        showAdBanner(getTattooApp().getPrimaryBannerId(), getTattooApp().getSecondaryBannerId(), getTattooApp().getTertiaryBannerId(), findContentLayout(view), false);

        // The callback handles finished loads; the Runnable passed second handles a failed load.
        photoViewerController = new TaskManager(getActivity(), new TattooCallback() {

            @Override
            public void onTaskFinished(LoadRequest request, TaskResult result, Object payload) {
                // A null result or payload leaves bitmap null, which the branches below accept.
                Bitmap bitmap = null;
                if (result != null && result.getPayload() != null) {
                    bitmap = ((LoadImageTask.LoadedImage) result.getPayload()).bitmap;
                }
                // Null once the fragment is detached, so the recycle check below then compares
                // against null.
                Bitmap activityBitmap = getActivity() != null ? getMainActivity().getCurrentBitmap() : null;
                if(imageFailed) {
                    // The shared activity bitmap must not be recycled here
                    if(bitmap != null && bitmap != activityBitmap) {
                        bitmap.recycle();
                    }
                } else if (result != null && result.isSuccessful()) {
                    // The second argument is true only when currentBitmap is null, that is, when
                    // the view is not using the activity's shared bitmap.
                    photoImage.setBaseBitmap(bitmap, currentBitmap == null, true);
                    // Keeps currentBitmap only when the loaded bitmap is the activity's own; any
                    // other bitmap leaves it null, so later setBaseBitmap calls treat the view's
                    // bitmap as its own.
                    currentBitmap = bitmap == activityBitmap ? activityBitmap : null;
                } else {
                    // A result that did not succeed is handed to the photo viewer without a reload.
                    openPhotoViewer(false);
                }
            }

            @Override
            public void onProgress(String message) {
            }

        }, new Runnable() {
            @Override
            public void run() {
                // Marks the failure before handing off, so any result that arrives later is
                // recycled in onTaskFinished instead of displayed.
                imageFailed = true;
                openPhotoViewer(true);
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation();
            }
        });
        tattooButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the view shows the activity's shared bitmap, it is detached from the view
                // before the host activity takes over the photo.
                if(currentBitmap != null) {
                    photoImage.setBaseBitmap(null, false, false);
                }
                actionCallback.onPhotoSelected(UsersContentViewer.this, getPhotoUri());
            }
        });
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClicked();
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPhoto();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPhoto();
            }
        });

        optionsButton = view.findViewById(R.id.usersContentViewer_options);

        // Must run before the options click listener below and before showCurrentPhoto, because it
        // assigns optionsPopup, optionsContainer and deleteOption, which both of them use.
        setupOptionsPopup();

        optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created at MATCH_PARENT in both directions, so it is placed at the
                // top-left corner with no offset and covers the whole root layout.
                optionsPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
        });

        // Creates the folder that getPhotoFile points into, so a download can write there and
        // getPhotoUri can find it later.
        getPhotosDirectory().mkdirs();
        
        // Does nothing while author is null; it fills the header only when an author is already
        // held by this fragment instance.
        loadAuthorPhoto(getMainActivity().getPicasso());
        
        // Runs last, once the controller, executor and popup views all exist.
        showCurrentPhoto();
        
        return view;
    }

    public void showCurrentPhoto() {
        showPhotoAt(getArguments().getInt(PHOTO_INDEX));
    }

    /**
     * Relies on showPhotoAt wrapping the index: with 3 photos at index 2, this asks for 3, which
     * becomes 0.
     */
    protected void showNextPhoto() {
        showPhotoAt(getArguments().getInt(PHOTO_INDEX) + 1);
    }

    /**
     * With index 0 and 3 photos this asks for -1, which showPhotoAt wraps to 2.
     */
    protected void showPreviousPhoto() {
        showPhotoAt(getArguments().getInt(PHOTO_INDEX) - 1);
    }

    @Override
    public void onDestroyView() {
        if (executor != null) {
            // Interrupts a running author fetch; setting the field to null makes a later
            // loadAuthor submit nothing.
            executor.shutdownNow();
            executor = null;
        }

        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }

        if(photoImage != null) {
            // Detaches the bitmap from the view while the view is torn down, using the same
            // shared-bitmap flag as elsewhere.
            photoImage.setBaseBitmap(null, currentBitmap == null, false);
        }
        
        if (photoViewerController != null) {
            photoViewerController.dismissDialog();
        }
        
        // Either dialog is still null if it was never shown; the catch absorbs that case and any
        // failure to dismiss.
        try {
            reportDialog.dismiss();
        } catch (Throwable e) {
        }
        try {
            deleteDialog.dismiss();
        } catch (Throwable e) {
        }
        
        super.onDestroyView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs a viewer hand-off that openPhotoViewer deferred because it was called after the
        // state was saved, then clears it so it runs only once.
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Returns true only when a visible popup was dismissed, and false when there was nothing to
     * hide.
     */
    public boolean hideOptionsPopup() {
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
            return true;
        }
        return false;
    }
    
    protected void setupOptionsPopup() {
        // Builds a non-focusable popup that fills the screen; tapping its root area dismisses it,
        // and it holds a report option and a delete option.
        View optionsView = LayoutInflater.from(getActivity()).inflate(R.layout.users_content_viewer_options_popup, rootLayout, false);

        optionsView.findViewById(R.id.usersContentViewer_optionsPopupRoot).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsPopup.dismiss();
            }
        });

        optionsContainer = (LinearLayout) optionsView.findViewById(R.id.usersContentViewer_optionsPopupContainer);
        optionsPopup = new PopupWindow(optionsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        FontHelper fontHelper = new FontHelper();

        View reportOption = optionsView.findViewById(R.id.usersContentViewer_optionsPopupReport);
        ((ImageView) reportOption.findViewById(R.id.usersContentViewer_optionIcon)).setImageResource(R.drawable.users_content_viewer_report_selector);
        reportText = (TextFitTextView) reportOption.findViewById(R.id.usersContentViewer_optionText);
        reportText.setMaxLines(1);
        fontHelper.applyFont(reportText);
        reportText.setText(R.string.users_content_viewer_report);
        reportOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
                optionsPopup.dismiss();
            }
        });

        // Whether this option is shown is decided later by updateOptionsLayout, based on
        // isDeletable.
        deleteOption = (ViewGroup) optionsView.findViewById(R.id.usersContentViewer_optionsPopupDelete);
        ((ImageView) deleteOption.findViewById(R.id.usersContentViewer_optionIcon)).setImageResource(R.drawable.users_content_viewer_delete_selector);
        TextFitTextView deleteOptionText = (TextFitTextView) deleteOption.findViewById(R.id.usersContentViewer_optionText);
        deleteOptionText.setMaxLines(1);
        fontHelper.applyFont(deleteOptionText);
        deleteOptionText.setText(R.string.users_content_viewer_delete);
        applyFontToView(deleteOptionText);
        deleteOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation();
                optionsPopup.dismiss();
            }
        });
    }
    
    /**
     * A photo already reported shows an info toast; otherwise the report dialog records the chosen
     * issue through reportPhoto.
     */
    protected void showReportDialog() {
        if (isReported()) {
            Toast.makeText(getActivity(), R.string.users_content_viewer_report_info, Toast.LENGTH_LONG).show();
        } else {
            reportDialog = createReportDialog(getActivity(), new OnReportIssueSelectedCallback() {
                
                @Override
                public void onReportIssueSelected(ReportIssue issue) {
                    reportPhoto(issue);
                }
                
            });
        }
    }

    protected void showDeleteConfirmation() {
        // Shows nothing at all when the photo cannot be deleted by the local author.
        if (isDeletable()) {
            deleteDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.users_content_viewer_delete_title)
                    .setMessage(R.string.users_content_viewer_delete_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // deletePhoto marks the photo deleted, so the next call's isDeletable
                            // returns false and the delete option is hidden before the viewer is
                            // closed with a back press.
                            deletePhoto();
                            updateOptionsLayout();
                            Toast.makeText(getActivity(), R.string.users_content_viewer_delete_confirmation, Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    protected void onLikeClicked() {
        // A second like only shows an info toast, so each photo is liked at most once.
        if (isLiked()) {
            Toast.makeText(getActivity(), R.string.users_content_viewer_like_info, Toast.LENGTH_LONG).show();
        } else {
            likePhoto();
        }
    }

    /**
     * Sets the report and like labels from the database flags for the current photoId, so it must
     * run after photoId changes or a flag is written.
     */
    protected void updateActionLabels() {
        if (reportText != null) {
            reportText.setText(isReported() ? R.string.users_content_viewer_reported : R.string.users_content_viewer_report);
            applyFontToView(reportText);
        }
        
        if(likeText != null) {
            likeText.setText(isLiked() ? R.string.users_content_viewer_liked : R.string.users_content_viewer_like);
            applyFontToView(likeText);
        }
        
        if(deleteText != null) {
            deleteText.setText(R.string.users_content_viewer_delete);
            applyFontToView(deleteText);
        }
        
        removeFonts(tattooText, prevImageText, nextImageText);
    }

    protected void updateOptionsLayout() {
        // Example: when the photo can be deleted, the delete option is shown and the container
        // weight is 85 * 2 = 170; otherwise the option is gone and the weight is 85.
        boolean deletable = isDeletable();
        deleteOption.setVisibility(deletable ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
        params.weight = WEIGHT_BASE * (deletable ? 2 : 1);
        optionsContainer.setLayoutParams(params);
    }
    
    protected void deletePhoto() {
        // Queues a PendingDelete under the local author and marks the photo deleted locally; any
        // failure is only logged and the caller goes on regardless.
        try {
            UsersContentDatabase db = getTattooApp().getUsersContentDatabase();
            String localAuthor = db.getLocalAuthor();
            PendingDelete removal = new PendingDelete(photoId, localAuthor);
            db.addRemoval(removal);
            db.setDeleted(removal.getPhotoId(), true);
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "delete has failed", throwable);
        }
    }
    
    protected void likePhoto() {
        try {
            UsersContentDatabase db = getTattooApp().getUsersContentDatabase();
            // Checks isLiked again so the like count is incremented at most once per photo.
            if (!isLiked()) {
                db.setLiked(photoId, true);
                db.incrementLikes(photoId);
            }
            updateActionLabels();
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "like has failed", throwable);
        }
    }
    
    protected Uri getPhotoUri() {
        // Prefers the downloaded copy at usersPhotos/<id>.jpg and falls back to the remote URL for
        // the photo.
        File photoFile = getPhotoFile(photoId);

        if (photoFile.exists()) {
            return Uri.fromFile(photoFile);
        }

        return Uri.parse(UsersContentDownloadingService.buildPhotoUrl(getTattooApp(), photoId));
    }

    protected File getPhotosDirectory() {
        return new File(getActivity().getFilesDir(), "usersPhotos");
    }

    protected boolean isPhotoAuthorLoaded() {
        // False when no author is held; it also stays false while photoHash is null, since
        // equals(null) is false.
        return author != null ? author.getHash().equals(photoHash) : false;
    }
    
    protected boolean isDeletable() {
        // Deletable only while the photo is neither removed nor deleted and its author hash equals
        // the SHA-256 of the local author, compared without case; any exception, including a null
        // photoHash, makes it false.
        try {
            UsersContentDatabase db = getTattooApp().getUsersContentDatabase();
            if (db.isRemoved(photoId) || db.isDeleted(photoId)) {
                return false;
            }
            String localAuthor = db.getLocalAuthor();
            // With no local author the hash is null, and equalsIgnoreCase(null) returns false.
            String generatedHash = localAuthor != null ? HashHelper.calculateSHA256(localAuthor) : null;
            return photoHash.equalsIgnoreCase(generatedHash);
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "isDeletable has failed", throwable);
            return false;
        }
    }

    protected boolean isAuthorHidden() {
        return getBooleanArgument(HIDE_AUTHOR);
    }

    protected boolean isLikeHidden() {
        return getBooleanArgument(HIDE_LIKE);
    }

    protected boolean isNavigationHidden() {
        return getBooleanArgument(HIDE_NAVIGATION);
    }

    protected boolean isLiked() {
        try {
            // A database failure counts as not liked, so the like action stays available.
            return getTattooApp().getUsersContentDatabase().isLiked(photoId);
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "isLiked has failed", throwable);
            return false;
        }
    }

    protected boolean isReported() {
        try {
            // A database failure counts as not reported, so the report dialog can still open.
            return getTattooApp().getUsersContentDatabase().isReported(photoId);
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "isReported has failed", throwable);
            return false;
        }
    }

    protected ViewGroup findContentLayout(View contentView) {
        return (ViewGroup) contentView.findViewById(R.id.linearLayout1);
    }

    protected LoadImageTask showPhotoAt(int position){
        // Moves to the photo at position, wrapping around the list, then loads its image and
        // author and refreshes the labels and options. Returns the started load task.
        int[] photosIds = getArguments().getIntArray(PHOTOS_IDS);
        // Wrap the index around in both directions
        int index = (position % photosIds.length + photosIds.length) % photosIds.length;
        photoId = photosIds[index];
        try {
            // The hash decides whether the photo can be deleted and which author to fetch; it is
            // null if the lookup throws.
            photoHash = getTattooApp().getUsersContentDatabase().getAuthorHash(photoId);
        } catch (Throwable e) {
            photoHash = null;
        }
        // Stores the wrapped index so the next and previous buttons step from the real current
        // position.
        getArguments().putInt(PHOTO_INDEX, index);

        // Detaches the shared bitmap from the view before taking it again for the new load.
        if (currentBitmap != null) {
            photoImage.setBaseBitmap(null, false, false);
        }
        currentBitmap = getMainActivity().getCurrentBitmap();
        LoadImageTask loadTask;
        // When the activity holds a bitmap, the task is given it and the activity's viewer temp
        // bitmap; otherwise a plain LoadImageTask is used.
        if (currentBitmap != null) {
            loadTask = new ReusableLoadImageTask(getPhotoUri(), getActivity(), currentBitmap, getMainActivity().getViewerTempBitmap());
            ((ReusableLoadImageTask)loadTask).setTransform(false);
        } else {
            loadTask = new LoadImageTask(getPhotoUri(), getActivity(), false);
        }
        // Points the download at this photo's local file, the same path getPhotoUri checks first.
        loadTask.setDownloadDir(getPhotoFile(photoId));
        photoViewerController.execute(loadTask, null);
        
        // isPhotoAuthorLoaded is true when the author already loaded has this photo's hash, so
        // moving between photos by the same author skips the fetch.
        if (!isAuthorHidden() && !isPhotoAuthorLoaded()) {
            loadAuthor(photoHash);
        }
        // Refreshes the labels and the delete option for the new photoId; this must come after
        // photoId and photoHash are set above.
        updateActionLabels();
        updateOptionsLayout();
        
        return loadTask;
    }

    protected boolean getBooleanArgument(String key) {
        // Returns false when the fragment has no arguments or the key is missing.
        return getArguments() != null ? getArguments().getBoolean(key) : false;
    }

    protected void loadAuthor(final String authorHash) {
        // Shows the spinner right away; the background fetch always ends with
        // setAuthorLoading(false), even when it throws, and that call fills the header only if the
        // fetched author matches photoHash.
        setAuthorLoading(true);
        if (executor != null) {
            // Cancels the previous fetch with interruption, so switching photos quickly does not
            // leave several fetches queued.
            if (authorFuture != null) {
                authorFuture.cancel(true);
            }
            authorFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        author = UsersContentDownloadingService.fetchAuthor(getTattooApp(), authorHash);
                    } catch (Exception e) {
                        Log.e("UsersContentViewer", "getAuthor failed", e);
                    } finally {
                        setAuthorLoading(false);
                    }
                }
            });
        }
    }

    protected void loadAuthorPhoto(Picasso picasso) {
        // Fills the header from author; the caller checks beforehand whether author matches the
        // current photo.
        if (author != null) {
            authorName.setText(author.getName());

            int defaultPhotoId = R.drawable.users_content_ranking_default_photo;
            // Cancels any earlier request into this ImageView, so an older avatar cannot overwrite
            // this one.
            picasso.cancelRequest(authorPhoto);
            picasso.load(author.getAvatarUrl())
                    .error(defaultPhotoId)
                    .placeholder(defaultPhotoId)
                    .fit()
                    .centerCrop()
                    .into(authorPhoto);

            authorContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionCallback.onAuthorSelected(UsersContentViewer.this, author);
                }
            });

            authorLoading.setVisibility(View.INVISIBLE);
            authorContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void setAuthorLoading(final boolean loading) {
        // The activity is null after detach; then nothing is posted, since the views would no
        // longer be shown.
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the header first, so a previous author never stays visible while
                    // loading or after a fetch that did not match.
                    authorName.setText("");
                    authorPhoto.setImageBitmap(null);
                    authorContainer.setOnClickListener(null);
                    authorLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                    if (loading) {
                        authorContainer.setVisibility(View.VISIBLE);
                    }
                    // After a matching fetch this fills the header and hides the spinner; a
                    // finished fetch that did not match hides the whole container.
                    if (photoHash != null && isPhotoAuthorLoaded()) {
                        loadAuthorPhoto(activity.getPicasso());
                    } else if (!loading) {
                        authorContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    protected File getPhotoFile(int photoId) {
        // Example: photo id 42 maps to usersPhotos/42.jpg inside the app's files directory.
        return new File(getPhotosDirectory(), String.valueOf(photoId) + ".jpg");
    }

    public static AlertDialog createReportDialog(final Context ctx, final OnReportIssueSelectedCallback itemSelectedCallback) {
        // Builds and shows a single-choice dialog listing every ReportIssue value; the callback
        // runs only after an issue is checked and the positive button is pressed.
        final ListView listView = new ListView(ctx);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<UsersContentPhoto.ReportIssue> adapter = new ArrayAdapter<UsersContentPhoto.ReportIssue>(ctx, android.R.layout.simple_list_item_single_choice, UsersContentPhoto.ReportIssue.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ReportIssue item = getItem(position);
                
                // Sets the text color and a text size of 18 sp, and replaces the enum's default
                // text with its nameResId string.
                view.setTextColor(ctx.getResources().getColor(R.color.users_content_viewer_report_issue_text_color));
                
                view.setTextSize(18);
                view.setText(item.nameResId);
                
                // Row height is set to wrap content; this is skipped when the row has no layout
                // params yet.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if(layoutParams != null) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(layoutParams);
                }
                
                return view;
            }
        };

        listView.setAdapter(adapter);

        // The dialog is shown here because getButton returns the positive button only after show.
        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(listView)
                .setTitle(R.string.users_content_viewer_report_title)
                .setMessage(R.string.users_content_viewer_report_message)
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        // Own click listener, so the dialog stays open until an issue is selected
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked until the user taps a row, so this may be INVALID_POSITION,
                // which leads to the "select issue" toast.
                int position = listView.getCheckedItemPosition();
                    ReportIssue selected = position != ListView.INVALID_POSITION ? (ReportIssue) listView.getItemAtPosition(position) : null;
                if (selected != null) {
                    itemSelectedCallback.onReportIssueSelected(selected);
                    Toast.makeText(ctx, R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(ctx, R.string.users_content_viewer_report_select_issue, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Caps the list at 55% of the screen height; for a 2000-pixel screen that is 1100 pixels.
        layoutParams.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.55f);
        listView.setLayoutParams(layoutParams);
        
        return dialog;
    }

    protected void bindTextViews(View view) {
        // Each label may be absent from a layout; later code skips labels that are null.
        deleteText = (TextFitTextView) view.findViewById(R.id.usersContentViewer_delete_text);
        tattooText = (TextFitTextView) view.findViewById(R.id.usersContentViewer_tattoo_text);
        likeText = (TextFitTextView) view.findViewById(R.id.usersContentViewer_like_text);
        prevImageText = (TextFitTextView) view.findViewById(R.id.usersContentViewer_prevImage_text);
        nextImageText = (TextFitTextView) view.findViewById(R.id.usersContentViewer_nextImage_text);

        FontHelper helper = new FontHelper();
        helper.applyFonts(deleteText, tattooText, likeText, prevImageText, nextImageText);
    }
    
    protected void reportPhoto(ReportIssue reportIssue) {
        // Stores the issue id before the reported flag, then refreshes the labels so the report
        // option reads as reported.
        try {
            getTattooApp().getUsersContentDatabase().setReportIssue(photoId, reportIssue.issueId);
            getTattooApp().getUsersContentDatabase().setReported(photoId, true);
            updateActionLabels();
        } catch (Throwable throwable) {
            Log.e("UsersContentViewer", "report has failed", throwable);
        }
    }

    protected void openPhotoViewer(final boolean reload) {
        // Checks for an attached activity when run, since a deferred action may run much later
        // from onResume.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    actionCallback.onPhotoSelectedWithReload(UsersContentViewer.this, getPhotoUri(), reload);
                }
            }
        };
        // After the state is saved, defer the action until the fragment resumes
        if(isStateSaved()) {
            pendingAction = r;
        } else {
            r.run();
        }
    }
}
