/*
 * Shows one photo at a time from a URI array passed in the fragment arguments. Horizontal flings
 * step through the photos in a circle, and the current index is stored back into the arguments.
 * Each photo is decoded asynchronously through a TaskManager; where possible the activity's camera
 * bitmap is reused as the decode target. A successful load is shown in the EffectView, and a
 * failed one hands the URI to the host's onEdit. Delete and share go to the host activity, which
 * must implement PhotoActionListener. In debug builds with extra config, a middle button uploads
 * the photo and shows whether it has been published.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.social.TattooUploader;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;

public class PhotoFragment extends TattooBaseFragment {
	public static final String PHOTOS_URIS_KEY = "photosUris";
	public static final String PHOTO_INDEX_KEY = "photoIndex";
	public static final String HIDE_DELETE_KEY = "hideDelete";
	public static final String HIDE_SHARE_KEY = "hideShare";

	/**
	 * Set in onAttach from the host activity; every button and load failure is reported through
	 * it.
	 */
	protected PhotoActionListener actionListener;

	protected EffectView effectView;
	protected View deleteButton;
	protected View shareButton;
	protected ViewGroup middleLayout;
	protected View middleButton;
	protected TextFitTextView deleteText;
	protected TextFitTextView shareText;
	protected TextFitTextView middleText;

	protected TextFitGroup textFitHelper;

	/**
	 * Non-null only while the displayed bitmap is the activity's camera bitmap; this decides the
	 * flag passed to setBaseBitmap on the next load and in onDestroyView.
	 */
	protected Bitmap currentBitmap;
	protected Uri currentUri;

	protected TaskManager imageLoader;

	/**
	 * Wraps the index in both directions: with 3 photos, -1 gives -1 % 3 = -1, then (-1 + 3) % 3 =
	 * 2, and 3 gives 0. The array must not be empty, since modulo by zero throws
	 * ArithmeticException.
	 */
	protected LoadImageTask showPhoto(int index) {
		Parcelable[] parcelables = getArguments().getParcelableArray(PHOTOS_URIS_KEY);
		Uri[] photosUris = Arrays.copyOf(parcelables, parcelables.length, Uri[].class);

		index = index % photosUris.length;
		index = (index + photosUris.length) % photosUris.length;
		currentUri = photosUris[index];
		// Storing the wrapped index lets showNextPhoto, showPreviousPhoto and fragment recreation
		// continue from it.
		getArguments().putInt(PHOTO_INDEX_KEY, index);

		// Detaches the old image from the view before the camera bitmap may be reused as the
		// decode target below.
		if (currentBitmap != null) {
			effectView.setBaseBitmap(null, false, false);
		}
		currentBitmap = getMainActivity().getCameraBitmap();

		LoadImageTask task;
		// With a camera bitmap the decode writes into it and uses the activity's temp bitmap, with
		// transform off; otherwise a plain LoadImageTask decodes the URI on its own.
		if (currentBitmap != null) {
			ReusableLoadImageTask t = new ReusableLoadImageTask(currentUri, getActivity(), currentBitmap, getMainActivity().getTempBitmap());
			t.setTransform(false);
			task = t;
		} else {
			task = new LoadImageTask(currentUri, getActivity(), false);
		}

		// The result comes back through the createImageLoader callback to onLoadResult.
		imageLoader.execute(task, null);
		return task;
	}

	protected View findDeleteButton(View result) {
		return result.findViewById(R.id.photo_delete);
	}

	protected EffectView findEffectView(View result) {
		return (EffectView) result.findViewById(R.id.photo_image);
	}

	protected View findShareButton(View result) {
		return result.findViewById(R.id.photo_share);
	}

	/**
	 * The middle text view is optional in the layout. At this point middleLayout is still null, so
	 * updatePublishButton does nothing; initMiddleButton calls it again later.
	 */
	protected void initTextViews(View result) {
		deleteText = (TextFitTextView) result.findViewById(R.id.photo_delete_text);
		shareText = (TextFitTextView) result.findViewById(R.id.photo_share_text);
		middleText = (TextFitTextView) result.findViewById(R.id.photo_middle_text);

		applyFonts(deleteText, shareText);

		textFitHelper = new TextFitGroup();
		textFitHelper.add(deleteText, shareText);
		if (middleText != null) {
			textFitHelper.add(middleText);
		}
		updatePublishButton();
	}

	protected void initMiddleButton(View result) {
		middleLayout = (ViewGroup) result.findViewById(R.id.photo_middle_layout);
		middleButton = result.findViewById(R.id.photo_middle);
		// Outside this condition the button is not wired and middleLayout keeps its visibility
		// from the layout.
		if (getTattooApp().hasExtraConfig() && getTattooApp().isDebugMode()) {
			middleLayout.setVisibility(View.VISIBLE);
			middleButton.setBackgroundResource(R.drawable.users_content_publish_selector);

			middleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A photo already queued or already published is not uploaded again; only an
					// info toast is shown.
					if (isCurrentPhotoUploading()) {
						Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
					} else {
						MainActivity activity = getMainActivity();
						if (activity != null) {
							activity.getTattooUploader().upload(currentUri, true, new TattooUploader.UploadCallback() {
								@Override
								public void onUploadSuccess(TattooUploader uploader) {
									// The screen may have been left while the photo was uploading.
									if (getActivity() != null) {
										updatePublishButton();
									}
									// Uses the activity captured at click time, so the toast is
									// shown even when the fragment has no activity anymore.
									Toast.makeText(activity, R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
								}

								@Override
								public void onUploadFailure(TattooUploader uploader, boolean upgradeDialogShown) {
									// When an upgrade dialog was shown, the error toast is
									// skipped.
									if (!upgradeDialogShown) {
										Toast.makeText(activity, R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}

					}
				}
			});

			updatePublishButton();
		}
	}

	protected TaskManager createImageLoader() {
		TaskManager imageLoader = new TaskManager(getActivity(), new TattooCallback() {

			@Override
			public void onProgress(String message) {
			}

			@Override
			public void onTaskFinished(LoadRequest source, TaskResult result, Object data) {
				onLoadResult(source, result, data);
			}

		});
		return imageLoader;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionListener = (PhotoActionListener) activity;
		} catch (ClassCastException e) {
			// The host must implement PhotoActionListener; otherwise the cast fails and is
			// rethrown with a message.
			throw new ClassCastException(activity.toString() + " must implement OnResultPhotoActionSelectedCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(getLayoutId(), container, false);
		effectView = findEffectView(result);
		deleteButton = findDeleteButton(result);
		shareButton = findShareButton(result);
		// Must run before the hide flags below, which use deleteText and shareText.
		initTextViews(result);

		if (getArguments().getBoolean(HIDE_DELETE_KEY)) {
			deleteButton.setVisibility(View.INVISIBLE);
			deleteText.setVisibility(View.INVISIBLE);
		}
		if (getArguments().getBoolean(HIDE_SHARE_KEY)) {
			shareButton.setVisibility(View.INVISIBLE);
			shareText.setVisibility(View.INVISIBLE);
		}

		showAdBanner(getTattooApp().getResultPhotoBannerPlacement(), getTattooApp().getResultPhotoFacebookPlacement(), getTattooApp().getResultPhotoGoogleBannerId(), findMiddleLayout(result), false);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onDelete(PhotoFragment.this, currentUri);
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onShare(PhotoFragment.this, currentUri);
			}
		});

		// Swipe thresholds scale with screen width: at 1080 px a fling needs to travel more than
		// 270 px at more than 675 px/s.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int minSwipeDistance = screenWidth / 4;
		int minSwipeVelocity = (int) (minSwipeDistance * 2.5f);
		final GestureDetector gesture = new GestureDetector(getContext(), new SwipeGestureListener(minSwipeDistance, minSwipeVelocity));
		effectView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

		// Created before showCurrentPhoto, which executes its load task on this manager.
		imageLoader = createImageLoader();

		showCurrentPhoto();

		initMiddleButton(result);

		return result;
	}

	@Override
	public void onDestroyView() {
		// Clears the view's image so no bitmap stays attached after the view is torn down.
		if (effectView != null) {
			effectView.setBaseBitmap(null, currentBitmap == null, false);
		}
		if (imageLoader != null) {
			imageLoader.dismissDialog();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the publish label so it reflects uploads that finished while the fragment was
		// not resumed.
		updatePublishButton();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected int getLayoutId() {
		return R.layout.photo_activity;
	}

	public Bitmap getCurrentBitmap() {
		// Reads the view's current image rather than currentBitmap, which is null for non-camera
		// loads.
		return effectView != null ? effectView.getBaseBitmap() : null;
	}

	protected boolean isCurrentPhotoUploading() {
		return isUploading(getTattooApp(), currentUri);
	}

	protected void showCurrentPhoto() {
		showPhoto(getArguments().getInt(PHOTO_INDEX_KEY));
	}

	protected void showNextPhoto() {
		int index = getArguments().getInt(PHOTO_INDEX_KEY);
		showPhoto(index + 1);
	}

	protected void showPreviousPhoto() {
		int index = getArguments().getInt(PHOTO_INDEX_KEY);
		showPhoto(index - 1);
	}

	protected void updatePublishButton() {
		// middleLayout is set only by initMiddleButton, so outside debug mode with extra config
		// the label is never touched.
		if (middleLayout != null && middleText != null) {
			middleText.setText(isCurrentPhotoUploading() ? R.string.photo_published : R.string.photo_publish);
			applyFontToView(middleText);
		}
	}

	protected void onLoadResult(LoadRequest source, TaskResult result, Object data) {
		// Any result that is not successful hands the current URI to onEdit instead of displaying
		// it.
		if (!result.isSuccessful()) {
			actionListener.onEdit(this, currentUri);
		} else {
			// On success the payload must be a LoadImageTask.LoadedImage.
			Bitmap newBitmap = ((LoadImageTask.LoadedImage) result.getPayload()).bitmap;

			effectView.setBaseBitmap(newBitmap, currentBitmap == null, true);

			Bitmap oldCameraBitmap = null;
			if (getActivity() != null) {
				// Without an activity oldCameraBitmap stays null, so currentBitmap ends up null
				// unless newBitmap is null too.
				oldCameraBitmap = getMainActivity().getCameraBitmap();
			}

			// If current bitmap is from camera then do not recycle it
			currentBitmap = newBitmap == oldCameraBitmap ? oldCameraBitmap : null;
		}
	}

	protected ViewGroup findMiddleLayout(View result) {
		return (ViewGroup) result.findViewById(R.id.linearLayout1);
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int minSwipeDistance;
		private int minSwipeVelocity;

		public SwipeGestureListener(int minSwipeDistance, int minSwipeVelocity) {
			this.minSwipeDistance = minSwipeDistance;
			this.minSwipeVelocity = minSwipeVelocity;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// dx is positive when the finger moves left: a start at 900 and end at 500 gives 400,
			// and with |velocityX| at 1000 both 1080-px thresholds are met, so the next photo is
			// shown.
			float dx = e1.getX() - e2.getX();
			if (dx > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
				showNextPhoto();
				return true;
			}
			// A rightward fling of the same size shows the previous photo; anything below either
			// threshold is not consumed.
			dx = e2.getX() - e1.getX();
			if (dx > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
				showPreviousPhoto();
				return true;
			}

			return false;
		}
	}

	public interface PhotoActionListener {
		void onDelete(PhotoFragment source, Uri uri);

		void onEdit(PhotoFragment source, Uri uri);

		void onShare(PhotoFragment source, Uri uri);
	}

	/**
	 * Reports true when the picture's file key is in the upload queue or is already stored as a
	 * photo under the local author's hash, which is SHA-256 hashed when present. Any Throwable,
	 * including database failures, is logged and treated as false.
	 */
	public static boolean isUploading(TattooLibraryApp app, Uri pictureUri) {
		try {
			String authorHash = app.getUsersContentDatabase().getLocalAuthor();
			if (authorHash != null) {
				authorHash = HashHelper.calculateSHA256(authorHash);
			} else {
				authorHash = "";
			}
			String fileKey = TattooUploader.buildFileKey(pictureUri);
			boolean existsInQueue = app.getUsersContentDatabase().hasUploadName(fileKey);
			boolean isUploaded = app.getUsersContentDatabase().hasPhoto(fileKey, authorHash);
			if (existsInQueue || isUploaded) {
				return true;
			}
		} catch (Throwable th) {
			Log.e("TattooResultPhoto", "isUploading has failed", th);
		}
		return false;
	}
}
