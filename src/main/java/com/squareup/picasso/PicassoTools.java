/*
 * Empties the memory cache of the given Picasso instance.
 */
package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache.
 */
public class PicassoTools {

	public static void clearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
