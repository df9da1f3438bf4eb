/*
 * Renders the edited photo with its tattoo effects and writes it as a JPEG in the background. It
 * delivers a SaveResult with the file Uri and a thumbnail, or a SaveException on failure.
 * doInBackground rotates the source into a spare bitmap from the BitmapPair, draws the effects and
 * makes the thumbnail. It then calls saveToGallery on Android Q and later, or saveToFallbackFile
 * before that. A null result or any throwable goes to handleSaveError, and the source is rotated
 * back from the spare in a finally block.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SaveImageTask extends BaseLoadTask {
	private BitmapInfo bitmapInfo;
	private List<EffectEditor> effects;
	private BitmapPair bitmapPair;
	private EffectFilter effectFilter;
	private TattooLabel label;
	public void setLabel(TattooLabel label) {
		this.label = label;
	}
	
	public TattooLabel getLabel() {
		return label;
	}
	
	/**
	 * Bounding box for the thumbnail, 256x256 unless the longer constructor supplies another.
	 */
	private Point maxSize;
	
	public class SaveException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public SaveException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public class SaveResult {
		public final Uri uri;
		public final Bitmap bitmap;
		
		public SaveResult(Uri uri, Bitmap bitmap) {
			this.uri = uri;
			this.bitmap = bitmap;
		}
	}
	
	public SaveImageTask(Context context, BitmapInfo bitmapInfo, List<EffectEditor> effects, BitmapPair bitmapPair, EffectFilter effectFilter) {
		this(context, bitmapInfo, effects, bitmapPair, effectFilter, new Point(256, 256));
	}
	
	public SaveImageTask(Context context, BitmapInfo bitmapInfo, List<EffectEditor> effects, BitmapPair bitmapPair, EffectFilter effectFilter, Point maxSize) {
		super(context, context.getString(R.string.save_wait));
		
		this.bitmapInfo = bitmapInfo;
		this.effects = effects;
		this.bitmapPair = bitmapPair;
		this.effectFilter = effectFilter;
		this.maxSize = maxSize;
	}

	private File saveBitmapToFile(Bitmap bitmap, File file, boolean addToMediaStore) throws IOException {
		compressToFile(context, bitmap, file, Bitmap.CompressFormat.JPEG, addToMediaStore);

		return file;
	}
	
	protected String getErrorMessage() {
		return context.getString(R.string.save_error);
	}
	
	protected String getProgressMessage() {
		return context.getString(R.string.save_wait);
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		// doInBackground assigns progressMessage before calling publishProgress, so the callback
		// receives the current text.
		if (callback != null) {
			callback.onProgress(progressMessage);
		}
	}
	
	public static void compressToFile(Context context, Bitmap bitmap, File file, Bitmap.CompressFormat format, boolean addToMediaStore) throws IOException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			bitmap.compress(format, 100, outputStream);
			outputStream.flush();

			if (addToMediaStore) {
				// Made readable by everyone before the media scan, so the file can appear in the
				// gallery.
				file.setReadable(true, false);
				FileHelper.scanMedia(context, file.getAbsoluteFile());
			}
		} finally {
			try {
				// outputStream is still null if opening the file threw. The exception close then
				// raises is swallowed like any real close failure, and the original IOException
				// still propagates.
				outputStream.close();
			} catch (Throwable ignored) {}
		}
	}
	
	protected TaskResult saveToGallery(Bitmap outBitmap, Bitmap.CompressFormat format, Bitmap outThumb) {
    	String fileExt = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
		
		// Write to a local file first, then copy it into the scoped gallery
		File localFile = PhotoSettings.getTattooFile(context, fileExt);
		// Returns null rather than a failure result when no local file is available or writing it
		// fails; doInBackground turns that null into an error.
		if (localFile == null) return null;
		
		try {
			compressToFile(context, outBitmap, localFile, format, false);
		} catch (IOException e) {
			localFile.delete();
			return null;
		}
		
		String storageFolder = PhotoSettings.getExternalRelativePath(context);
		
		String mimeType = format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
		
		Uri saveUri = null;
		try {
			saveUri = FileHelper.saveImageToScopedGallery(context, localFile, storageFolder, localFile.getName(), mimeType);
		} catch (IOException e) {
			// Falls back to the local file below
		}
		
		TaskResult result = new TaskResult(true, true, null);
		if (saveUri != null) {
			// Delete temporary local file
			localFile.delete();
		} else {
			// Save to scoped gallery failed, the uri will point to the local file
			saveUri = Uri.fromFile(localFile);
			FileHelper.scanMedia(context, localFile);
		}
		result.setPayload(new SaveResult(saveUri, outThumb));
		return result;
	}

	@Override
	protected Void doInBackground(Void... arguments) {
		Bitmap bmp = bitmapInfo.getBitmap();
    	// Width and height are passed swapped because the spare receives the source rotated by 90
    	// degrees.
    	Bitmap tmp = bitmapPair.getFreeBitmap(bmp.getHeight(), bmp.getWidth(), bmp);
    	boolean rot = false;
    	Bitmap thumb = null;
		try {
			progressMessage = getProgressMessage();
			publishProgress((Void) null);
			
			RotateBitmapTask.rotateBitmapInto(bmp, tmp, RotateBitmapTask.RotationAngle.ANGLE_90);
			// Set only after the rotation succeeds, so the finally block restores the source only
			// when it was actually rotated.
			rot = true;
			
			EffectView.drawTattoosOnto(bmp, bmp, bitmapInfo.getMatrix(), effects, effectFilter, label);
			
			thumb = createThumbnail(bmp);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				result = saveToGallery(bmp, Bitmap.CompressFormat.JPEG, thumb);
			} else {
				result = saveToFallbackFile(bmp, Bitmap.CompressFormat.JPEG, thumb);
			}
			if (result == null) {
				throw new Exception("Image could not be saved anywhere");
			}
		} catch (Throwable error) {
			result = handleSaveError(error, thumb);
		} finally {
			if(rot) RotateBitmapTask.rotateBitmapInto(tmp, bmp, RotateBitmapTask.RotationAngle.ANGLE_270);
		}
		return null;
	}

	protected TaskResult saveToFallbackFile(Bitmap bitmap, Bitmap.CompressFormat format, Bitmap thumb) {
		String fileExt = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
		File[] localFiles = new File[2];
		// The picture file is tried first and the tattoo file second. The first one written
		// without an IOException wins, and a failed one is deleted. Null comes back if both are
		// null or both fail.
		localFiles[0] = PhotoSettings.getPictureFile(context, fileExt);
		localFiles[1] = PhotoSettings.getTattooFile(context, fileExt);
		
		for (File localFile : localFiles) {
			if (localFile != null) {
				try {
					compressToFile(context, bitmap, localFile, format, true);
					SaveResult saveResult = new SaveResult(Uri.fromFile(localFile), thumb);
					TaskResult result = new TaskResult(true, true, null);
					result.setPayload(saveResult);
					return result;
				} catch (IOException e) {
					localFile.delete();
				}
			}
		}
		
		return null;
	}
	
	protected TaskResult handleSaveError(Throwable error, Bitmap thumb) {
		Log.e("SaveImageTask", "Exception while saving", error);
		
		// The thumbnail is freed because the failure result carries no SaveResult to deliver it.
		if(thumb != null) thumb.recycle();
		
		TattooLibraryApp libraryApp = (TattooLibraryApp)context.getApplicationContext();
		libraryApp.getLogger().log(error);
	
		TaskResult result = new TaskResult(true, false, getErrorMessage());
		result.setPayload(new SaveException(error));
		return result;
	}

	protected Bitmap createThumbnail(Bitmap bitmap) {
		try {
			Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
			if(size.x > maxSize.x || size.y > maxSize.y) {
				// Scales by the larger overshoot to keep the aspect ratio. For example, 1024x512
				// against 256x256 gives ratio max(4, 2) = 4 and a 256x128 thumbnail. Sizes already
				// inside the box are kept unchanged.
				float ratio = Math.max(size.x * 1.0f / maxSize.x, size.y * 1.0f / maxSize.y);
				size.set((int)(size.x / ratio), (int)(size.y / ratio));
			}
					
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
			// createScaledBitmap can return the source itself when the size is unchanged. The copy
			// keeps the thumbnail apart from the source, which is overwritten when it is rotated
			// back afterwards.
			return thumb == bitmap ? bitmap.copy(bitmap.getConfig(), false) : thumb;
		} catch (Exception e) {
			Log.e("SaveImageTask", "Exception while creating thumb", e);
			// A failed thumbnail gives null, saving continues, and the SaveResult then carries a
			// null bitmap.
			return null;
		}
	}
}
