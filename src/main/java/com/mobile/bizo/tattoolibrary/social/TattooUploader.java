/*
 * Takes one media item through the steps needed to queue it for upload to users' content, driven
 * by user dialogs. First it gets an author, either the one already stored in the users-content
 * database or one picked through the activity's account chooser, which is then stored. Next it
 * offers a category list when the database has categories, and shows the terms dialog until the
 * user has once accepted it. Last, it records a PendingUpload and asks the activity to process
 * pending uploads. The result goes to UploadCallback, while categoryId and the two dialog fields
 * carry state between the asynchronous dialog steps.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;

import java.util.List;

public class TattooUploader {
    protected MainActivity activity;
    /**
     * Holds the current choice of the category dialog: the first category's id when the dialog is
     * built, replaced on each list tap, and read only when OK is pressed.
     */
    protected int categoryId;
    protected AlertDialog categoryDialog;
    protected AlertDialog termsDialog;
    /**
     * Set only by destroy(); once true, upload() refuses to start.
     */
    protected boolean destroyed;

    public TattooUploader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be called before destroy(), otherwise it throws instead of reporting through the
     * callback.
     */
    public void upload(final Uri mediaUri, final boolean addToGallery, UploadCallback callback) {
        if (destroyed) {
            throw new RuntimeException("This uploader is destroyed, create a new one");
        }

        resolveAuthorAndUpload(mediaUri, addToGallery, callback);
    }

    /**
     * Any error reading the stored author counts the same as having none, so the account chooser
     * is shown instead.
     */
    protected void resolveAuthorAndUpload(final Uri uri, final boolean addToGallery, final UploadCallback callback) {
        String localAuthor = null;

        try {
            localAuthor = getDatabase().getLocalAuthor();
        } catch (Throwable e) {
        }

        if (localAuthor != null) {
            showCategoryDialog(uri, addToGallery, localAuthor, callback);
        } else {
            activity.chooseAccount(new MainActivity.AccountCallback() {
                @Override
                public void onSuccess(String author) {
                    try {
                        // A failure to store the author is ignored; the upload still goes on with
                        // the chosen author, who is only asked for again next time.
                        getDatabase().setLocalAuthor(author);
                    } catch (Throwable e) {
                    }
                    
                    showCategoryDialog(uri, addToGallery, author, callback);
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        // A failed or abandoned account choice is reported as cancelled, the same
                        // as pressing a dialog's cancel button.
                        callback.onUploadFailure(TattooUploader.this, true);
                    }
                }
            });
        }
    }

    /**
     * Either dialog may still be null if its step was never reached, so each dismiss sits in its
     * own catch and one failure does not stop the other.
     */
    public void destroy() {
        destroyed = true;
        activity = null;

        try {
            categoryDialog.dismiss();
        } catch (Throwable e) {
        }

        try {
            termsDialog.dismiss();
        } catch (Throwable e) {
        }
    }

    /**
     * Proceeding sets the UsageManager flag, so later uploads skip the dialog; cancelling leaves
     * the flag unset, so the dialog comes back next time.
     */
    protected void showTermsOrUpload(final Uri uri, final boolean addToGallery, final String author, final int categoryId, final UploadCallback callback) {
        if (UsageManager.isUsersContentTermsDialogShowed(activity)) {
            doUpload(uri, addToGallery, author, categoryId, callback);
        } else {
            TattooLibraryApp app = (TattooLibraryApp) activity.getApplication();
            // The terms URL is put into the string resource and the result is parsed as HTML, so
            // the link becomes a clickable span in the message.
            String termsText = activity.getString(R.string.users_content_terms_message, app.getTermsOfUseUrl());
            Spanned termsTextSpanned = Html.fromHtml(termsText);

            termsDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.users_content_terms_title)
                    .setMessage(termsTextSpanned)
                    .setPositiveButton(R.string.users_content_terms_proceed,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UsageManager.setUsersContentTermsDialogShowed(activity, true);
                                    doUpload(uri, addToGallery, author, categoryId, callback);
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onUploadFailure(TattooUploader.this, true);
                            }
                        }
                    }).create();

            // Make terms links clickable
            termsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // The message TextView exists only once the dialog is shown, so LinkMovementMethod
                // is attached here rather than after create().
                @Override
                public void onShow(DialogInterface dialog) {
                    ((TextView) termsDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            });

            termsDialog.show();
        }
    }

    /**
     * If loading categories fails or gives an empty list, no dialog is shown and category id 0 is
     * passed on.
     */
    protected void showCategoryDialog(final Uri uri, final boolean addToGallery, final String author, final UploadCallback callback) {
        List<UsersContentCategory> categories = null;
        try {
            categories = getDatabase().getCategories();
        } catch (Throwable e) {
            Log.e("TattooResultPhoto", "Getting categories has failed", e);
        }

        if (categories != null && !categories.isEmpty()) {
            String[] categoryNames = new String[categories.size()];

            for (int i = 0; i < categories.size(); i++) {
                categoryNames[i] = categories.get(i).getName();
            }

            // Select first category by default
            categoryId = categories.get(0).getId();

            // The same list backs the names array, so a tapped index maps to the matching
            // category.
            final List<UsersContentCategory> listedCategories = categories;
            categoryDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.users_content_select_category_title)
                    .setSingleChoiceItems(categoryNames, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    categoryId = listedCategories.get(which).getId();
                                }
                            })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the field, so this is the last tapped category, or the first
                            // one if nothing was tapped.
                            showTermsOrUpload(uri, addToGallery, author, categoryId, callback);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onUploadFailure(TattooUploader.this, true);
                            }
                        }
                    }).show();
        } else {
            showTermsOrUpload(uri, addToGallery, author, 0, callback);
        }
    }
    
    /**
     * Reaches the database through the activity, so it works only while activity is set, that is
     * before destroy().
     */
    protected UsersContentDatabase getDatabase() {
    	return ((TattooLibraryApp) activity.getApplication()).getUsersContentDatabase();
    }

    /**
     * A second request for the same file key and author adds no new row, but it still starts
     * processing and reports success. Any throwable in these steps is reported as a failure with
     * cancelled false.
     */
    protected void doUpload(Uri uri, boolean addToGallery, String author, int categoryId, UploadCallback callback) {
        try {
            String mediaName = buildFileKey(uri);
            if (!getDatabase().hasUploadByNameAndAuthor(mediaName, author)) {
                PendingUpload upload = new PendingUpload(author,
                        mediaName, categoryId, uri.toString(), addToGallery);
                getDatabase().addUpload(upload);
            }

            // Trigger pending uploads
            activity.processPendingUploads();

            if (callback != null) {
                callback.onUploadSuccess(this);
            }
        } catch (Throwable e) {
            Log.e("TattooResultPhoto", "upload has failed", e);
            if (callback != null) {
                callback.onUploadFailure(this, false);
            }
        }
    }

    /**
     * The key is the HashHelper SHA-256 text of the full path followed by the last path segment,
     * so for a path ending in "b.jpg" the key ends with "b.jpg". Uris with equal paths give equal
     * keys.
     */
    public static String buildFileKey(Uri uri) {
        return HashHelper.calculateSHA256(uri.getPath()) + uri.getLastPathSegment();
    }

    /**
     * cancelled is true when the user backed out at the account, category or terms step, and false
     * when recording the upload threw.
     */
    public interface UploadCallback {
        public void onUploadSuccess(TattooUploader uploader);

        public void onUploadFailure(TattooUploader uploader, boolean cancelled);
    }
}
