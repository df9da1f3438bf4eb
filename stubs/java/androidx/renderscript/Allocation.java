// Stand-in for the support RenderScript library's androidx.renderscript.Allocation; only the
// members this project calls. An allocation is backed by a bitmap's pixels: createFromBitmap
// shares the given bitmap (its pixels are read and written in place), createTyped makes a new
// ARGB_8888 bitmap of the type's size. copyTo/copyFrom copy pixels between it and a bitmap.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation extends BaseObj {
	public static final int USAGE_SCRIPT = 0x0001;
	public static final int USAGE_SHARED = 0x0080;

	public enum MipmapControl {
		MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE
	}

	private final Type type;
	private final Bitmap bitmap;

	private Allocation(RenderScript renderScript, Type type, Bitmap bitmap) {
		super(renderScript);
		this.type = type;
		this.bitmap = bitmap;
	}

	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
		return createFromBitmap(renderScript, bitmap, MipmapControl.MIPMAP_NONE, USAGE_SHARED | USAGE_SCRIPT);
	}

	/**
	 * This stub ignores mips and usage, while the library uses them to control mipmap generation
	 * and bitmap memory sharing.
	 */
	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap, MipmapControl mips, int usage) {
		renderScript.validate();
		if (bitmap == null || bitmap.isRecycled()) {
			throw new RSRuntimeException("Bitmap is null or recycled");
		}
		Type type = new Type(renderScript, bitmap.getWidth(), bitmap.getHeight());
		return new Allocation(renderScript, type, bitmap);
	}

	public static Allocation createTyped(RenderScript renderScript, Type type) {
		renderScript.validate();
		Bitmap bitmap = Bitmap.createBitmap(type.getX(), type.getY(), Bitmap.Config.ARGB_8888);
		return new Allocation(renderScript, type, bitmap);
	}

	public Type getType() {
		return type;
	}

	public void copyTo(Bitmap target) {
		checkValid();
		checkSize(target);
		if (target != bitmap) {
			// The library writes the pixels of an immutable bitmap too: they are set on a mutable copy
			// and copied in as raw bytes, which Bitmap allows whatever the bitmap's mutability.
			Bitmap copy = Bitmap.createBitmap(type.getX(), type.getY(), target.getConfig());
			copy.setPixels(readPixels(), 0, type.getX(), 0, 0, type.getX(), type.getY());
			ByteBuffer bytes = ByteBuffer.allocate(copy.getByteCount());
			copy.copyPixelsToBuffer(bytes);
			bytes.rewind();
			target.copyPixelsFromBuffer(bytes);
			copy.recycle();
		}
	}

	public void copyFrom(Bitmap source) {
		checkValid();
		checkSize(source);
		if (source != bitmap) {
			int[] pixels = new int[type.getX() * type.getY()];
			source.getPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
			writePixels(pixels);
		}
	}

	/** The cells as ARGB colours, row by row (the stand-in's own access for Java scripts). */
	public int[] readPixels() {
		checkValid();
		int[] pixels = new int[type.getX() * type.getY()];
		bitmap.getPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
		return pixels;
	}

	/** Writes ARGB colours, row by row, into the cells (the stand-in's own access for Java scripts). */
	public void writePixels(int[] pixels) {
		checkValid();
		bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
	}

	/**
	 * This stub checks only the size, while the library's copyTo and copyFrom also reject a bitmap
	 * whose config does not match the allocation's element.
	 */
	private void checkSize(Bitmap other) {
		if (other.getWidth() != type.getX() || other.getHeight() != type.getY()) {
			throw new RSRuntimeException("Cannot update allocation from bitmap, sizes mismatch");
		}
	}
}
