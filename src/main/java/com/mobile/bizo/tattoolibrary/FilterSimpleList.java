/*
 * Keeps a RecyclerView scroll request (an adapter position plus a pixel offset) and applies it
 * once, on the next draw, rather than when it is set. setInitialScroll arms the request, and
 * onDraw carries it out through the LinearLayoutManager and then disarms it. Any failure,
 * including a layout manager of another type, is logged rather than thrown.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;

public class FilterSimpleList extends RecyclerView {
	
	protected boolean pendingInitialScroll;
	protected int initialScrollPosition;
	protected int initialScrollOffset;
	
	public FilterSimpleList(Context context) {
		super(context);
	}

	public FilterSimpleList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterSimpleList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Passing pending as false cancels any armed scroll; position and offset are read only while
	 * pending is true.
	 */
	public void setInitialScroll(boolean pending, int position, int offset) {
		pendingInitialScroll = pending;
		initialScrollPosition = position;
		initialScrollOffset = offset;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(pendingInitialScroll) {
			try {
				((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(initialScrollPosition, initialScrollOffset);
			} catch(Exception e) {
				Log.e("FilterSimpleList", "Filters initial scrolling exception: ", e);
			}
			// Cleared whether or not the scroll succeeded, so a failing scroll is tried once
			// rather than on every frame.
			pendingInitialScroll = false;
		}
		super.onDraw(canvas);
	}
	
}
