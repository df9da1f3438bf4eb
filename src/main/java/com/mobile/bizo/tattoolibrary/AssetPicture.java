/*
 * Represents a tattoo source whose image is read from a path inside the app's assets, offering
 * both a decoded bitmap and a raw stream of the same asset.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picture loaded from assets
 */
public class AssetPicture extends TattooSource {
	private AssetManager assets;
	private String assetPath;

	public AssetPicture(AssetManager assets, String assetPath, String name,
			boolean free, int depth, boolean colored, boolean markedNew) {
		super(name, free, depth, colored, markedNew);
		this.assets = assets;
		this.assetPath = assetPath;
	}

	@Override
	public Bitmap load(Context ctx) {
		return loadAsset(ctx, assetPath);
	}

	@Override
	public InputStream loadStream(Context ctx) {
		// Returns null instead of throwing when the asset cannot be opened, so callers must check
		// for null; a returned stream is the caller's to close.
		try {
			return assets.open(assetPath);
		} catch (IOException e) {
			Log.e("AssetPicture", "Error while opening asset", e);
		}
		return null;
	}
	
	public String getAssetPath() {
		return assetPath;
	}
}
