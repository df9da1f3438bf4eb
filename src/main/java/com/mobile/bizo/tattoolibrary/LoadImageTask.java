/*
 * Loads an image for editing as a background task. An http or https source is first downloaded to
 * a local file. The image is then decoded under a pixel limit derived from free heap, reoriented
 * from its EXIF tag plus an optional extra rotation, scaled to an optional target size, and made
 * mutable. It may also be copied to a file. The outcome is stored in the inherited result field as
 * a TaskResult: on success its payload is a LoadedImage, and on failure successful is false with
 * the loading_error message. The setters must be called before the task runs, because
 * doInBackground reads those fields.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageTask extends BaseLoadTask {
    /**
     * computeMaxBitmapBytes returns a byte budget, and dividing it by this value gives the pixel limit
     * used in decodeBitmap. With the 6 MB floor, 6 MB / 4 = 1,572,864 bytes, and / 6 = 262,144
     * pixels (512x512).
     */
    private static final double MEMORY_DIVISOR = 6.0;
    protected Uri sourceUri;
    /**
     * When set, the final bitmap has exactly these dimensions even if that changes the aspect
     * ratio. Null keeps the transformed size.
     */
    protected Point targetSize;
    /**
     * Extra rotation added after the EXIF correction. Null adds none.
     */
    protected RotateBitmapTask.RotationAngle rotationAngle;
    /**
     * Null means the public Downloads directory.
     */
    private File downloadDir;
    /**
     * When true, the payload also carries a BitmapPair built from the final bitmap.
     */
    protected boolean applyEffect;
    /**
     * Destination for a byte copy of the resolved source. Null disables copying.
     */
    protected File photoCopyFile;
    /**
     * The most pixels a decoded image may have; 0 means only the memory limit applies.
     */
    protected long maxPixels;

    public LoadImageTask(Uri sourceUri, Context context, boolean applyEffect) {
        super(context, context.getString(R.string.loading_wait));
        this.sourceUri = sourceUri;
        this.applyEffect = applyEffect;
    }

    /**
     * Returns a file URI for the downloaded image, or null on IOException. The canceller reports
     * the task's cancelled state, so the download sees cancellation of this task.
     */
    private Uri downloadToFile(Uri uri) {
        File downloadsFolder = downloadDir != null ? downloadDir : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Makes sure the folder, or its parent, exists before FileDownloader writes into it.
        if (downloadsFolder.isDirectory()) {
            downloadsFolder.mkdirs();
        } else {
            File parent = downloadsFolder.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }

        File bitmapFile;

        try {
            bitmapFile = FileDownloader.download(context, uri, downloadsFolder, new FileDownloader.DownloadCanceller() {
                @Override
                public boolean cancel(Uri uri, File targetFile, int totalDownloadedSize) {
                    return LoadImageTask.this.isCancelled();
                }
            });
        } catch (IOException e) {
            Log.e("LoadImageTask", "Bitmap downloading has failed", e);
            return null;
        }

        return Uri.fromFile(bitmapFile);
    }

    public void setTargetSize(int width, int height) {
        targetSize = new Point(width, height);
    }

    public void setMaxPixels(long maxPixels) {
        this.maxPixels = maxPixels;
    }

    public void setPhotoCopyFile(File photoCopyFile) {
        this.photoCopyFile = photoCopyFile;
    }

    /**
     * Decodes in two passes. The first pass reads only the bounds, then the stream is reopened, a
     * pixel limit is computed from computeMaxBitmapBytes and maxPixels, and the image is decoded
     * and scaled to fit that limit. Returns null if the stream cannot be opened, the bounds are
     * not positive, or decoding returns nothing.
     */
    public Bitmap decodeBitmap(Uri imageUri) {
        InputStream inputStream = null;
        try {
            inputStream = openInputStream(imageUri);
        } catch (FileNotFoundException e1) {
            // ignore
        }
        if (inputStream == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            // In bounds-only mode, decodeStream fills outWidth and outHeight without allocating
            // pixels. A non-positive value means the data is not a decodable image.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            // The bounds pass consumed the stream, so the pixel decode needs a fresh one.
            try {
                inputStream.close();
                inputStream = openInputStream(imageUri);
            } catch (IOException e) {
                // ignore
            }
            if (inputStream == null) {
                return null;
            }
            long maxBitmapBytes = computeMaxBitmapBytes();

            long pixelLimit = (long) (maxBitmapBytes / MEMORY_DIVISOR);
            // maxPixels can only lower the memory-based limit, never raise it.
            if (maxPixels > 0) {
                pixelLimit = Math.min(pixelLimit, maxPixels);
            }
            double scale = computeScale(pixelLimit, opts.outWidth, opts.outHeight);
            // At scale 1.0 a full decode is tried first. On OOM it falls through with scale 2.0 to
            // the subsampled path, which reads a reopened stream.
            if (scale == 1.0) {
                try {
                    return BitmapFactory.decodeStream(inputStream);
                } catch (OutOfMemoryError e) {
                    Log.i("LoadImageTask debug", "oom with scale=1.0", e);
                    scale = 2.0;
                }
                try {
                    inputStream.close();
                    inputStream = openInputStream(imageUri);
                } catch (IOException e) {
                    // ignore
                }
                if (inputStream == null) {
                    return null;
                }
            }

            // The opts object still holds outWidth and outHeight from the bounds pass, and the
            // next two lines read them.
            opts.inJustDecodeBounds = false;

            // Example with the 262,144-pixel floor and a 4000x3000 image: scale = sqrt(12,000,000
            // / 262,144) ≈ 6.766, which gives 591x443, and prescale is 4.
            int dstWidth = (int) (opts.outWidth / scale);
            int dstHeight = (int) (opts.outHeight / scale);

            // Because prescale is at most scale, the subsampled decode (about 1000x750 in the
            // example) is never smaller than the destination. createScaledBitmap then only shrinks
            // it.
            int prescale = largestPowerOfTwoBelow(scale);

            Log.i("LoadImageTask debug", "maxBitmapBytes=" + maxBitmapBytes + ", scale=" + scale + ", outWidth=" + opts.outWidth + ", outHeight=" + opts.outHeight);
            Log.i("LoadImageTask debug", "dstWidth="+dstWidth+", dstHeight="+dstHeight+", prescale="+prescale);

            Log.i("LoadImageTask debug", "maxMemory=" + Runtime.getRuntime().maxMemory() + ", totalMemory=" + Runtime.getRuntime().totalMemory() + ", freeMemory=" + Runtime.getRuntime().freeMemory());

            Bitmap tempBitmap = null;
            try {
                opts.inSampleSize = prescale;
                tempBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                if (tempBitmap == null) {
                    return null;
                }
                // Filter is false, so this final downscale uses nearest-neighbour sampling.
                bitmap = Bitmap.createScaledBitmap(tempBitmap, dstWidth, dstHeight, false);
            } catch (OutOfMemoryError e) {
                // On OOM the target size is dropped. The retry keeps doubling inSampleSize, so the
                // result is the source divided by a larger power of two, not dstWidth x dstHeight.
                bitmap = decodeWithRetry(imageUri, inputStream, opts);
            } finally {
                // Recycles the intermediate unless it is the very object being returned.
                if (tempBitmap != null && tempBitmap != bitmap) {
                    tempBitmap.recycle();
                }
            }
            return bitmap;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Resolves the final local URI (downloading from http/https if needed).
     * Returns null on download failure.
     */
    protected Uri resolveUri(Uri sourceUri) {
        String sourceScheme = sourceUri.getScheme();
        if ("http".equalsIgnoreCase(sourceScheme) || "https".equalsIgnoreCase(sourceScheme)) {
            sourceUri = downloadToFile(sourceUri);
            if (sourceUri == null) {
                return null;
            }
        }
        return sourceUri;
    }

    /**
     * Returns a byte budget for one bitmap. Example: maxMemory 128 MB with 30 MB
     * in use leaves 128 - 32 - 12.8 = 83.2 MB, so the budget is 20.8 MB. It never goes below 6 MB
     * / 4 = 1.5 MB.
     */
    private long computeMaxBitmapBytes() {
        // Get max bitmap bytes number
        long allocatedMemorySize = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // final bitmap size
        long finalBitmapBytesNumber = 2 * 1024 * 1024;
        long neededMemorySize = allocatedMemorySize + finalBitmapBytesNumber;

        // leave maxMemory / 10, but no less than 4 MB, for other operations
        long memoryForOperationsSize = Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 10);

        // use minimum of 6 MB available memory
        long minimumMemorySize = Math.max(6 * 1024 * 1024, Runtime.getRuntime().maxMemory()
                - neededMemorySize - memoryForOperationsSize);

        // one bitmap can use 1/4 of available memory space
        long maxBitmapBytesNumber = minimumMemorySize / 4;

        return maxBitmapBytesNumber;
    }

    public void setRotation(RotateBitmapTask.RotationAngle rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    /**
     * Returns a linear factor: dividing both width and height by sqrt(area / limit) brings the
     * area down to about the limit. Areas below the limit keep 1.0.
     */
    private double computeScale(long maxPixelsNumber, int outWidth, int outHeight) {
        if (outWidth * outHeight < maxPixelsNumber) {
            return 1.0;
        } else {
            return Math.sqrt(1.0 * outWidth * outHeight / maxPixelsNumber);
        }
    }

    /**
     * A SecurityException is passed to PermissionHelper and turned into a null stream. Callers
     * treat that null like a missing file.
     */
    protected static InputStream openContentStream(Context context, Uri imageUri) throws FileNotFoundException {
        InputStream input;
        try {
            input = context.getContentResolver().openInputStream(imageUri);
        } catch (SecurityException exc) {
            PermissionHelper.handleSecurityException(context);
            return null;
        }
        return input;
    }

    /**
     * Both decodeBitmap and decodeWithRetry reopen streams through this hook.
     */
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        return openContentStream(context, uri);
    }

    /**
     * Payload of a successful result. bitmap is the final mutable bitmap, and bitmapPair is null
     * unless applyEffect was set.
     */
    public static class LoadedImage {
        public final Bitmap bitmap;
        public final BitmapPair bitmapPair;
        /**
         * The photo copy file, or null if no copy was made.
         */
        public final File file;

        public LoadedImage(Bitmap bitmap, BitmapPair bitmapPair, File file) {
            this.bitmap = bitmap;
            this.bitmapPair = bitmapPair;
            this.file = file;
        }
    }

    /**
     * Returns the same instance when the EXIF matrix is identity, otherwise a new bitmap. The
     * input is not recycled.
     */
    public static Bitmap rotateByExif(Context context, Uri imageUri, Bitmap bitmap) {
        Matrix matrix = readExifMatrix(context, imageUri, bitmap);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Each pass closes the current stream, reopens it, doubles inSampleSize (for example 4, then
     * 8, then 16) and decodes again. It stops at the first decode that does not throw OOM, or when
     * the stream cannot be reopened. Either way it may return null.
     */
    private Bitmap decodeWithRetry(Uri imageUri, InputStream inputStream, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        while (true) {
            try {
                inputStream.close();
                inputStream = openInputStream(imageUri);
            } catch (IOException e) {
                // ignore
            }
            if (inputStream != null) {
                try {
                    opts.inSampleSize = opts.inSampleSize * 2;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                    break;
                } catch (OutOfMemoryError e) {
                    // ignore
                }
            } else {
                break;
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return bitmap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Uri resolvedUri = resolveUri(sourceUri);
        if (resolvedUri == null) {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        }

        Bitmap bitmap = decodeBitmap(resolvedUri);
        if (bitmap == null) {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        } else {
            Bitmap transformedBitmap = transformBitmap(bitmap, resolvedUri);
            Log.i("test", "transformed bitmap isMutable=" + transformedBitmap.isMutable());
            // Guarantees the payload bitmap is mutable. When getConfig reports null, the copy uses
            // ARGB_8888, and the immutable original is recycled.
            if (!transformedBitmap.isMutable()) {
                Config targetConfig = transformedBitmap.getConfig() != null ? transformedBitmap.getConfig() : Config.ARGB_8888;
                Bitmap newBitmap = transformedBitmap.copy(targetConfig, true);
                transformedBitmap.recycle();
                transformedBitmap = newBitmap;
            }
            Log.i("test", "loaded bitmap width=" + transformedBitmap.getWidth() + ", height=" + transformedBitmap.getHeight());

            // The copy is made after decoding. Its failure does not fail the load; it only leaves
            // LoadedImage.file null.
            boolean copySaved = savePhotoCopy(resolvedUri);

            result = createResult(true, true, null, new LoadedImage(transformedBitmap, applyEffect ? new BitmapPair(transformedBitmap) : null, copySaved ? photoCopyFile : null));
            return null;
        }
    }

    /**
     * Every result built here is marked finished. Only successful, message and payload vary.
     */
    protected TaskResult createResult(boolean finished, boolean successful, String message, Object payload) {
        TaskResult result = new TaskResult(finished, successful, message);
        result.setPayload(payload);

        return result;
    }

    /**
     * Builds a matrix that undoes the EXIF orientation of the file behind the URI. Any exception,
     * such as a path that cannot be resolved or read, is logged and leaves the identity matrix, so
     * the image loads unrotated.
     */
    protected static Matrix readExifMatrix(Context context, Uri imageUri, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            String path = FileHelper.getPathFromUri(context, imageUri);
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1f, -1f);
                    break;
                // TRANSPOSE is composed as a 90-degree rotation followed by a horizontal mirror.
                // TRANSVERSE below uses 270 degrees the same way.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90f);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270f);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f);
                    break;
            }

            Log.i("test", "Exif orientation: " + orientation);
        } catch (Exception e) {
            Log.e("LoadImageTask", "Failed to obtain photo rotation", e);
        }
        return matrix;
    }

    /**
     * Combines the EXIF matrix, the optional extra rotation and an optional scale to targetSize.
     * It then draws the loaded bitmap through that matrix onto a canvas sized to the transformed
     * bounds. The loaded bitmap is recycled when a different bitmap is returned.
     */
    private Bitmap transformBitmap(Bitmap loadedBitmap, Uri sourceUri) {
        RectF rect = new RectF(0f, 0f, loadedBitmap.getWidth(), loadedBitmap.getHeight());

        Matrix matrix = readExifMatrix(context, sourceUri, loadedBitmap);

        if (rotationAngle != null) {
            matrix.postRotate(rotationAngle.degrees);
        }

        // The scale is applied after mapping the bounds through the rotation, so it uses rotated
        // dimensions. A 600x400 image rotated 90 degrees maps to a 400x600 box, so a target of
        // 800x1200 scales by 2 on each axis.
        if (this.targetSize != null) {
            matrix.mapRect(rect);
            matrix.postScale(this.targetSize.x / rect.width(), this.targetSize.y / rect.height());
        }

        // Maps the original bounds through the full matrix. After rotation, left and top may be
        // negative.
        rect.set(0f, 0f, loadedBitmap.getWidth(), loadedBitmap.getHeight());

        matrix.mapRect(rect);

        // With a target size, its exact values are used instead of rounded floats, so the output
        // matches the request.
        int width = this.targetSize != null ? this.targetSize.x : Math.round(rect.width());
        int height = this.targetSize != null ? this.targetSize.y : Math.round(rect.height());

        Bitmap resultBitmap;

        // Only the size of this bitmap matters, because its pixels are cleared and redrawn below.
        if (loadedBitmap.getWidth() != width || loadedBitmap.getHeight() != height) {
            resultBitmap = Bitmap.createScaledBitmap(loadedBitmap, width, height, true);
        } else {
            Config targetConfig = loadedBitmap.getConfig() != null ? loadedBitmap.getConfig() : Config.ARGB_8888;
            resultBitmap = loadedBitmap.copy(targetConfig, true);
        }

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Moves the transformed bounding box to the origin. For a 90-degree rotation of 600x400, x
        // spans -400 to 0, so the canvas shifts right by 400.
        canvas.translate(-rect.left, -rect.top);

        canvas.concat(matrix);
        canvas.drawBitmap(loadedBitmap, new Rect(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight()),
                new RectF(0f, 0f, loadedBitmap.getWidth(), loadedBitmap.getHeight()), null);

        try {
            // Detaches the canvas from the bitmap. A NullPointerException from this call is
            // ignored.
            canvas.setBitmap(null);
        } catch (NullPointerException e) {
            // ignore
        }

        if (resultBitmap != loadedBitmap) {
            loadedBitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Copies the resolved source to photoCopyFile on a best-effort basis.
     */
    protected boolean savePhotoCopy(Uri resolvedUri) {
        // Skips the copy when no destination is set or the source already is that file. Opening a
        // FileOutputStream on it would truncate the source before it is read.
        if (photoCopyFile == null || Uri.fromFile(photoCopyFile).equals(resolvedUri)) {
            return false;
        }
        try {
            copyUriToFile(resolvedUri, photoCopyFile);
            return true;
        } catch (Throwable th) {
            Log.e("test", "failed to create photoCopy", th);
            return false;
        }
    }

    /**
     * Streams the source through the content resolver into the file in 10 KB chunks. Both streams
     * are closed in finally, and any exception from close, including a stream that was never
     * opened, is swallowed.
     */
    protected void copyUriToFile(Uri sourceUri, File destinationFile) throws IOException {
        byte[] buffer = new byte[10 * 1024];
        InputStream inputStream = null;
        OutputStream fileOut = null;
        try {
            inputStream = context.getContentResolver().openInputStream(sourceUri);

            fileOut = new FileOutputStream(destinationFile);

            int size;
            while ((size = inputStream.read(buffer)) > 0) {
                fileOut.write(buffer, 0, size);
            }
            fileOut.flush();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                // nothing here
            }
            try {
                fileOut.close();
            } catch (Exception e) {
                // nothing here
            }
        }
    }

    /**
     * Returns the largest power of two strictly below target, or 1 when target is at most 2. For
     * example 6.77 gives 4, 8.0 gives 4 and 2.0 gives 1.
     */
    private int largestPowerOfTwoBelow(double target) {
        int p = 1;
        while ((p << 1) < target) p <<= 1;
        return p;
    }
}
