/*
 * Carries an image's URI, size, orientation and optional transform matrix between components as a
 * Parcelable. The bitmap is not parceled, so after unparceling getBitmap returns null while width
 * and height keep their written values. setBitmap refreshes width and height from the bitmap, and
 * the parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapInfo implements Parcelable {
	
	public static final Parcelable.Creator<BitmapInfo> CREATOR = new Parcelable.Creator<BitmapInfo>() {

		@Override
		public BitmapInfo createFromParcel(Parcel parcel) {
			return new BitmapInfo(parcel);
		}

		@Override
		public BitmapInfo[] newArray(int size) {
			return new BitmapInfo[size];
		}
	};
	
	private Uri uri;
	private Bitmap bitmap;
	private int width;
	private int height;
	private int orientation;
	private Matrix matrix;
	
	/**
	 * Flag written before the matrix so the reader knows whether nine floats follow.
	 */
	private static final int NO_MATRIX = 0;
	private static final int HAS_MATRIX = 1;
	
	public BitmapInfo(Uri uri) {
		this.uri = uri;
	}
	
	public int getHeight() {
		return height;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public int getWidth() {
		return width;
	}
	
	public Matrix getMatrix() {
		return matrix;
	}
	
	public Uri getUri() {
		return uri;
	}

	/**
	 * A null bitmap resets both sizes to 0.
	 */
	public void updateSize() {
		setWidth(bitmap != null ? bitmap.getWidth() : 0);
		setHeight(bitmap != null ? bitmap.getHeight() : 0);
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	
	public BitmapInfo(Parcel parcel) {
		this((Uri)parcel.readParcelable(Uri.class.getClassLoader()));
		width = parcel.readInt();
		height = parcel.readInt();
		orientation = parcel.readInt();
		
		// Any value other than HAS_MATRIX leaves matrix null.
		boolean hasMatrix = parcel.readInt() == HAS_MATRIX ? true : false;
		if(hasMatrix) {
			float[] values = parcel.createFloatArray();
			
			matrix = new Matrix();
			matrix.setValues(values);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		updateSize();
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(uri, flags);
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeInt(orientation);
		if(matrix != null) {
			parcel.writeInt(HAS_MATRIX);
			
			float[] values = new float[9];
			matrix.getValues(values);
			parcel.writeFloatArray(values);
		} else {
			parcel.writeInt(NO_MATRIX);
		}
	}
}
