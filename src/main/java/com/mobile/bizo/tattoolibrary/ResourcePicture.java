package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;

/**
 * Instance of tattoo based on resource (e.g. from drawable folder)
 *
 */
public class ResourcePicture extends TattooSource {

	/**
	 * This is the raw resource id that both load and loadStream read from.
	 */
	private int resourceId;	
	
	/**
	 * @param resourceId - resource id
	 * @param name - name of picture
	 * @param free - if free (not pro)
	 * @param depth - sort position in its category, highest first
	 * @param colored - if colored
	 * @param markedNew - if marked new
	 */
	public ResourcePicture(int resourceId, String name, boolean free, int depth, boolean colored, boolean markedNew) {
		super(name, free, depth, colored, markedNew);
		this.resourceId = resourceId;
	}

	@Override
	public Bitmap load(Context context) {
		return loadResource(context, resourceId);
	}

	@Override
	public InputStream loadStream(Context context) {
		// Returns null when the resource is not found; the exception is logged, not thrown. The
		// caller must close any stream it gets back.
		InputStream is = null;
		
		try {
			is = context.getResources().openRawResource(resourceId);
		} catch(Resources.NotFoundException e) {
			Log.e("ResourcePicture", "Error while opening resource", e);
		}

		return is;
	}
	
	public int getResourceId() {
		return resourceId;
	}
}
