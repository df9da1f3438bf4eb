package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Intents that give an image: the camera (writing to a file shared through the app's
 * FileProvider, see res/xml/provider_paths.xml), the gallery and documents.
 */
public class ImagePicker {
	protected static final String CAMERA_DIR = "cameraPictures";
	protected static final String CAMERA_FILE = "camera_photo.jpg";

	protected static File getCameraFile(Context context) {
		File dir = new File(context.getFilesDir(), CAMERA_DIR);
		dir.mkdirs();
		return new File(dir, CAMERA_FILE);
	}

	/**
	 * The camera intent comes first; it is left out when the file can not be shared through the
	 * given authority.
	 */
	public static List<Intent> getPickImageIntents(Context context, String authority) {
		List<Intent> intents = new ArrayList<Intent>();
		try {
			File cameraFile = getCameraFile(context);
			cameraFile.delete();
			Uri output = FileProvider.getUriForFile(context, authority, cameraFile);
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
			camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intents.add(camera);
		} catch (IllegalArgumentException e) {
			Log.e("ImagePicker", "Camera output can not be shared", e);
		}
		Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		gallery.setType("image/*");
		intents.add(gallery);
		Intent content = new Intent(Intent.ACTION_GET_CONTENT);
		content.setType("image/*");
		content.addCategory(Intent.CATEGORY_OPENABLE);
		intents.add(content);
		return intents;
	}

	/**
	 * The picked image, or the camera's photo when the result carries no uri; null when the pick
	 * was cancelled or gave nothing.
	 */
	public static Uri getImageUriFromResult(Activity activity, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		if (data != null && data.getData() != null) {
			return data.getData();
		}
		File cameraFile = getCameraFile(activity);
		if (cameraFile.isFile() && cameraFile.length() > 0) {
			return Uri.fromFile(cameraFile);
		}
		return null;
	}
}
