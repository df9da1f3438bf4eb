/*
 * Describes one tattoo that can be loaded from a stream, with its flags and tags. It links to
 * neighbouring sources through previous and next references set from outside. It may hold a
 * decoded bitmap whose release either recycles it or just drops the reference, as chosen when the
 * bitmap is set.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.NotAvailableException;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class TattooSource extends ThumbnailLoader {
	/**
	 * Neighbour links are only stored here, and nothing in this class keeps the two directions
	 * consistent.
	 */
	private TattooSource previous;
	private TattooSource next;
	private Bitmap bitmap;
	private String name;
	private int depth;
	private boolean free;
	private boolean colored;
	private boolean markedNew;
	/**
	 * Returned directly by getTags, so callers add to and read this same set.
	 */
	private Set<String> tags = new HashSet<String>();
	// true if bitmap should be recycled on release, false if is only dereferenced
	private boolean recycleOnRelease;

	public TattooSource(String name, boolean free, int depth, boolean colored, boolean markedNew) {
		this.name = name;
		this.free = free;
		this.depth = depth;
		this.colored = colored;
		this.markedNew = markedNew;
	}

	/**
	 * True for free tattoos, false for pro ones.
	 */
	@Override
	public boolean isFree() {
		return free;
	}

	public String getName() {
		return name;
	}

	public TattooSource(String name, boolean free, int depth, boolean colored) {
		this(name, free, depth, colored, false);
	}

	/**
	 * @param bitmap - bitmap of this source
	 * @param recycleOnRelease - boolean whether to recycle on release or only dereference.
	 */
	public void setBitmap(Bitmap bitmap, boolean recycleOnRelease) {
		this.bitmap = bitmap;
		this.recycleOnRelease = recycleOnRelease;
	}

	public void setNext(TattooSource nextSource) {
		next = nextSource;
	}

	public void setPrevious(TattooSource previousSource) {
		previous = previousSource;
	}

	public abstract InputStream loadStream(Context context);

	public TattooLoadTask createLoadTask(Context context) {
		return new TattooLoadTask(context, this);
	}

	public boolean isSupported(Context context) {
		return true;
	}

	/**
	 * Delegates to loadStream. The throws clause lets overriding classes report
	 * NotAvailableException.
	 */
	public InputStream openStream(Context context) throws NotAvailableException {
		return loadStream(context);
	}

	public TattooSource getPrevious() {
		return previous;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public TattooSource getNext() {
		return next;
	}

	public int getDepth() {
		return depth;
	}

	public Set<String> getTags() {
		return tags;
	}

	public boolean isColored() {
		return colored;
	}

	public boolean isMarkedNew() {
		return markedNew;
	}

	public boolean hasBitmap() {
		// False when no bitmap is set or when the set one has already been recycled.
		return bitmap != null && !bitmap.isRecycled();
	}

	public boolean shouldRecycle() {
		return recycleOnRelease;
	}

	public void releaseBitmap() {
		// Repeated calls do nothing more, since the field is nulled. A bitmap set with
		// recycleOnRelease false stays usable by anyone else who holds it.
		if (bitmap != null) {
			if (recycleOnRelease)
				bitmap.recycle();
			bitmap = null;
		}
	}
}
