/*
 * Builds file names and folders for saved tattoo photos and gathers the saved images into one
 * list, newest first. It also moves older files into the current Pictures/<app name> location. The
 * folder name comes from the application's getAppName. On Android Q and later, images are found
 * and moved through MediaStore; on older versions the code works with plain files. TimedUri pairs
 * each URI with a millisecond timestamp so that results from MediaStore and from the file system
 * sort together.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoSettings {
	
	private static final String jpgExtension = ".jpg";
	
	/**
	 * The name is a prefix, the current local time in the RFC 2445 form yyyyMMddTHHmmss, and the
	 * extension. The prefix is "<app name>_" for external files and "photo" otherwise.
	 */
	private static String buildFileName(Context context, boolean external, String extension) {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		return new StringBuilder(external ? getFilePrefix(context) : getDefaultPrefix()).append(now.format2445()).append(extension).toString();
	}

	/**
	 * getInternalDir never returns null, so this always yields a file under the app's private
	 * files folder.
	 */
	public static File getTattooFile(Context context, String extension) {
		File dir = getInternalDir(context);
		return dir == null ? null : new File(dir, buildFileName(context, false, extension));
	}
	
	/**
	 * Returns null when external storage is not mounted.
	 */
	public static File getPictureFile(Context context, String extension) {
		File dir = getExternalDir(context);
		return dir == null ? null : new File(dir, buildFileName(context, false, extension));
	}
	
	private static String getDefaultPrefix() {
		return "photo";
	}
	
	/**
	 * The application context must be a TattooLibraryApp, or the cast throws ClassCastException.
	 */
	private static String getFolderName(Context context) {
		return ((TattooLibraryApp) context.getApplicationContext()).getAppName();
	}
	
	/**
	 * Merges four sources: MediaStore, or the external folder before Q; every file in the old
	 * top-level folder; files with the "<app name>_" prefix in public Pictures; and "photo" files
	 * in the internal folder. Duplicates are not removed, and the sort uses TimedUri.compareTo, so
	 * the newest come first.
	 */
	public static List<TimedUri> listTattoos(Context context) {
		List<TimedUri> tattoos = new LinkedList<>();
		tattoos.addAll(listMediaStoreImages(context));
		tattoos.addAll(listFilesWithPrefix(getExistingExternalDir(context), null));
		tattoos.addAll(listFilesWithPrefix(getPicturesDir(context), getFilePrefix(context)));
		tattoos.addAll(listFilesWithPrefix(getInternalDir(context), getDefaultPrefix()));
		Collections.sort(tattoos);
		return tattoos;
	}

	public static File getNewTattooFile(Context context) {
		return getTattooFile(context, jpgExtension);
	}

	private static List<TimedUri> listMediaStoreImages(Context context) {
		List<TimedUri> result = new ArrayList<>();
		// The LIKE pattern "Pictures/<app name>%" also matches subfolders and any folder whose
		// name starts with the app name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.RELATIVE_PATH, MediaStore.Images.ImageColumns.DATE_MODIFIED};
			String selection = MediaStore.Images.ImageColumns.RELATIVE_PATH + " LIKE ?";
			String[] args = new String[] { getExternalRelativePath(context) + "%" };
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args,null);

			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
			int locationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.RELATIVE_PATH);
			int modifiedDateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);

				Uri tattoo = ContentUris.withAppendedId(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				// DATE_MODIFIED is in seconds; File.lastModified, which the merged list is sorted
				// with, is in milliseconds.
				long modifiedDate = cursor.getLong(modifiedDateColumn) * 1000;
				result.add(new TimedUri(tattoo, modifiedDate));
			}
			cursor.close();
		} else {
			result.addAll(listFilesWithPrefix(getExternalDir(context), null));
		}
		return result;
	}

	/**
	 * Creates the public Pictures folder if needed, and returns null if storage is not mounted or
	 * the folder still does not exist.
	 */
	private static File getPicturesDir(Context context) {
		if(! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return dir.exists() ? dir : null;
	}

	/**
	 * For example, an app name of Foo gives the prefix "Foo_".
	 */
	private static String getFilePrefix(Context context) {
		return getFolderName(context) + "_";
	}
	
	/**
	 * The path is returned whether or not mkdirs succeeded; only an unmounted storage gives null.
	 */
	public static File getExternalDir(Context context) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File result = new File(Environment.getExternalStorageDirectory(), getExternalRelativePath(context));
		result.mkdirs();
		return result;
	}

	/**
	 * A relative path such as "Pictures/Foo", matching both MediaStore's RELATIVE_PATH and the
	 * folder built by getExternalDir.
	 */
	public static String getExternalRelativePath(Context context) {
		return new File(Environment.DIRECTORY_PICTURES, getFolderName(context)).getPath();
	}

	/**
	 * The name is fixed, so each temp write replaces the previous one.
	 */
	public static File getTempFile(Context context) {
		return new File(context.getFilesDir(), "temp" + jpgExtension);
	}

	public static void migrateAndCleanUp(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			migrateScopedFiles(context);
		} else {
			migrateLegacyFiles(context);
		}
		// Runs after either migration, so the old top-level folder is removed once it has been
		// emptied.
		File oldDir = getExistingExternalDir(context);
		if (oldDir != null) {
			FileHelper.deleteDirIfEmpty(oldDir);
		}
	}


	/**
	 * The list is built before the target check; if the external folder is unavailable, nothing is
	 * moved.
	 */
	private static void migrateLegacyFiles(Context context) {
		List<TimedUri> toMove = new LinkedList<>();
		toMove.addAll(listFilesWithPrefix(getExistingExternalDir(context), null));
		toMove.addAll(listFilesWithPrefix(getPicturesDir(context), getFilePrefix(context)));
		File targetDir = getExternalDir(context);
		if (targetDir == null) {
			return;
		}
		for (TimedUri source : toMove) {
			FileHelper.migrateMediaNoScoped(context, targetDir, source.uri);
		}
	}

	private static void migrateScopedFiles(Context context) {
		String namePattern = getFolderName(context) + "%";
		FileHelper.migrateMediaScoped(context,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				namePattern,
				getExternalRelativePath(context));
	}

	/**
	 * A null or unreadable folder gives an empty list. A null prefix accepts every entry,
	 * including subfolders.
	 */
	private static List<TimedUri> listFilesWithPrefix(File dir, String prefix) {
		List<TimedUri> files = new LinkedList<>();
		if(dir == null) {
			return files;
		}
		File[] dirFiles = dir.listFiles();
		if(dirFiles == null) {
			return files;
		}
		for(File file : dirFiles) {
			if(prefix == null || file.getName().startsWith(prefix)) {
				files.add(new TimedUri(Uri.fromFile(file), file.lastModified()));
			}
		}
		return files;
	}
	
	/**
	 * Never returns null; the File is returned even if mkdirs fails.
	 */
	private static File getInternalDir(Context context) {
		File file = new File(context.getFilesDir(), getFolderName(context));
		file.setReadable(true, false);
		file.setWritable(true);
		file.setExecutable(true, false);
		
		file.mkdirs();
		
		return file;
	}
	
	/**
	 * Points to the old folder at the storage root; it is never created here and is null if it is
	 * missing.
	 */
	public static File getExistingExternalDir(Context context) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File file = new File(Environment.getExternalStorageDirectory(), getFolderName(context));
		return file.exists() ? file : null;
	}
	
	/**
	 * compareTo is reversed, so sorting puts larger times first. For example, times 2000 and 1000
	 * sort as 2000, then 1000. equals and hashCode use both the URI and the time.
	 */
	public static class TimedUri implements Comparable<TimedUri> {
		public final Uri uri;
		public final long modifiedTime;
		
		public TimedUri(Uri uri, long modifiedTime) {
			this.uri = uri;
			this.modifiedTime = modifiedTime;
		}

		@Override
		public int compareTo(TimedUri another) {
			return Long.valueOf(another.modifiedTime).compareTo(Long.valueOf(this.modifiedTime));
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TimedUri timedUri = (TimedUri) o;
			return modifiedTime == timedUri.modifiedTime && uri.equals(timedUri.uri);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(new Object[]{uri, modifiedTime});
		}
	}
}
