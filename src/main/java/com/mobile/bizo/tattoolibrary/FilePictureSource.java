/*
 * Serves a tattoo picture from a file on disk. Existence is checked on each isSupported call, and
 * loading goes through the inherited loadFile.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePictureSource extends TattooSource {
	protected File file;

	/**
	 * Returns null instead of throwing when the file cannot be opened, for example when it is
	 * missing, so callers of loadStream must handle null.
	 */
	protected InputStream openStream(File file) {
		InputStream stream = null;
		try {
			stream = new FileInputStream(file);
        } catch (IOException ex) {
        	Log.e("FilePicture", "Error while opening file", ex);
        }
		return stream;
	}
	
	public FilePictureSource(File file, String name, boolean free, int depth, boolean colored, boolean markedNew) {
		super(name, free, depth, colored, markedNew);
		this.file = file;
	}

	@Override
	public InputStream loadStream(Context context) {
		return openStream(file);
	}

	@Override
	public boolean isSupported(Context context) {
		return file != null && file.exists();
	}
	
	public File getFile() {
		return file;
	}

	@Override
	public Bitmap load(Context context) {
		return loadFile(context, file);
	}
}
