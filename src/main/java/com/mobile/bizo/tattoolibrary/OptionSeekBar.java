/*
 * A SeekBar whose mode is read from its maximum.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The editors' option bar. It is a colour bar while its range is the colour converter's
 * (LeftDrawerHelper.getProgressConverter, 0..7*256-1).
 */
public class OptionSeekBar extends SeekBar {
	public static final int COLOR_MAX = 7 * 256 - 1;

	public OptionSeekBar(Context context) {
		super(context);
	}

	public OptionSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isColorMode() {
		// Colour mode is inferred from the max alone. Any other range, such as 100, counts as
		// plain mode, and any bar given a max of 1791 reads as colour mode.
		return getMax() == COLOR_MAX;
	}
}
