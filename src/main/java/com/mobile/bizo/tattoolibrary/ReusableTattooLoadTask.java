/*
 * Loads an image into bitmaps supplied by the caller instead of allocating new ones, then reports
 * both through a LoadPhotoResult. If the image can't be decoded, it reports failure. If reusing
 * the bitmaps throws, it reports the exception and falls back to the parent class's loading.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

public class ReusableTattooLoadTask extends LoadPhotoTask {

	protected Bitmap sourceBitmap;
	protected Bitmap targetBitmap;
	
	public ReusableTattooLoadTask(Context context, Uri imageUri, Bitmap source, Bitmap target) {
		super(context, imageUri);
		this.sourceBitmap = source;
		this.targetBitmap = target;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected Void doInBackground(Void... params) {
		if(!ReusableLoadImageTask.isImageDecodable(context, imageUri)) {
			result = new TaskResult(true, false, "Error while decoding bitmap");
			return null;
		}
		
		try {
			BitmapHelper.loadBitmap(context, imageUri, sourceBitmap, targetBitmap);
			// Reshapes the target to the source's size and config after loading.
			// Bitmap.reconfigure needs API 19, hence the KitKat annotation.
			targetBitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
			
		} catch (Exception e) {
			// Report error with reusing Bitmaps
			((TattooLibraryApp)context.getApplicationContext()).reportException(e, null);
			Log.e("ReusableCreateTattooLoadTask", "reusableLoading failed", e);
			
			// try to use old, default method
			return super.doInBackground(params);
		}
		
		result = new TaskResult(true, true, null);
		result.setPayload(new LoadPhotoResult(sourceBitmap, targetBitmap, imageUri, false));
		return null;
	}

}
