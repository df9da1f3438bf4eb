/*
 * Imitates the media store's image table inside a Robolectric test. insert gives each row an id
 * and a file path under the cache directory, and registers input and output streams for the item's
 * uri with the ShadowContentResolver. query filters rows by id or by a relative-path prefix,
 * update merges values into one row, and delete drops a row. add combines insert with writing the
 * file.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the media store: images kept as files, rows in memory.
 */
public class FakeMediaStore extends ContentProvider {
	/**
	 * Rows are kept in insertion order; each holds the caller's values plus _ID and DATA.
	 */
	private final List<ContentValues> rows = new ArrayList<>();
	/**
	 * Ids start at 1 and only ever increase, so an id is never reused after a delete.
	 */
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Adds an image row whose file holds the given bytes; dateModified is in seconds. */
	public Uri add(String name, String relativePath, long dateModified, byte[] data) throws Exception {
		// Writes the bytes straight after insert. This matters because query hides any row whose
		// file does not exist yet.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
		Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (FileOutputStream out = new FileOutputStream(file(uri))) {
			out.write(data);
		}
		return uri;
	}

	private ContentValues row(Uri uri) {
		// The uri's last segment must be numeric. A uri whose id has no row gives null.
		long id = ContentUris.parseId(uri);
		for (ContentValues row : rows) {
			// Every stored row has an _ID, which insert sets, so the unboxing here has a value to
			// work on.
			if (row.getAsLong(MediaStore.MediaColumns._ID) == id) {
				return row;
			}
		}
		return null;
	}

	public File file(Uri uri) {
		// The uri must name an inserted row, because the row is read without a null check.
		return new File(row(uri).getAsString(MediaStore.MediaColumns.DATA));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the values so that later changes to the caller's object do not alter the stored
		// row.
		ContentValues row = new ContentValues(values);
		long id = nextId++;
		row.put(MediaStore.MediaColumns._ID, id);
		File dir = new File(getContext().getCacheDir(), "media");
		dir.mkdirs();
		// The file name is the id, an underscore and the display name; for example, id 3 with
		// "a.jpg" becomes media/3_a.jpg. The id prefix keeps two rows with the same name apart.
		row.put(MediaStore.MediaColumns.DATA, new File(dir, id + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
		// Rows inserted without a time get the current time in seconds, which is the same unit
		// that add's dateModified uses.
		if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
			row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		}
		rows.add(row);
		// The returned uri is always under the external images collection, whatever uri was passed
		// in.
		Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		// the resolver's streams of the item are its file
		final File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// Each open of the item calls a supplier that opens a new stream on the row's file, so
		// reads and writes through the resolver go straight to that file.
		ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
		resolver.registerOutputStreamSupplier(item, () -> {
			try {
				return new FileOutputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		resolver.registerInputStreamSupplier(item, () -> {
			try {
				return new BufferedInputStream(new FileInputStream(file));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return item;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// A uri ending in digits, such as .../media/7, selects one row; any other uri selects the
		// collection.
		boolean single = uri.getLastPathSegment().matches("\\d+");
		for (ContentValues row : rows) {
			// a row whose file is gone is dropped, as the media scanner does
			if (!new File(row.getAsString(MediaStore.MediaColumns.DATA)).exists()) {
				continue;
			}
			// For the collection, a null args returns every row. Otherwise, % is stripped from
			// args[0] and the rest is used as a path prefix; for example, "Pictures/Ink%" matches
			// "Pictures/Ink/". The selection string itself is never read.
			if (single ? row == row(uri) : args == null || row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(args[0].replace("%", ""))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A projected column that the row lacks comes back as null.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Only item uris can be updated, and putAll overwrites the row's existing keys.
		ContentValues row = uri.getLastPathSegment().matches("\\d+") ? row(uri) : null;
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Removes the row but leaves its file on disk. An id with no row gives null, so nothing is
		// removed and 0 is returned.
		return rows.remove(row(uri)) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports the same image type.
		return "image/jpeg";
	}

}
