/*
 * Checks the colour converter from LeftDrawerHelper, which maps seek-bar progress from 0 to
 * OptionSeekBar.COLOR_MAX onto a colour bar made of 256-step segments. The right-drawer layout is
 * inflated into a DrawerLayout first, and the helper is built over that layout.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.common.IProgressValueConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorBarTest {

	@Test
	public void colourBarSegmentEndsMeetAndReachWhite() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DrawerLayout drawerLayout = new DrawerLayout(activity);
		LayoutInflater.from(activity).inflate(R.layout.effect_right_drawer, drawerLayout, true);
		IProgressValueConverter<Integer> converter = new LeftDrawerHelper(activity, drawerLayout).getProgressConverter();
		int max = OptionSeekBar.COLOR_MAX;
		// Each segment ends on a pure colour at 255, 511 and so on, and the next segment starts on
		// that same colour at 256, 512 and so on. The bar therefore has no jump between segments,
		// and it finishes on white at max.
		int[][] ends = {
				{0, Color.BLACK}, {255, Color.BLUE}, {256, Color.BLUE}, {511, Color.GREEN}, {512, Color.GREEN},
				{767, Color.CYAN}, {768, Color.CYAN}, {1023, Color.RED}, {1024, Color.RED}, {1279, Color.MAGENTA},
				{1280, Color.MAGENTA}, {1535, Color.YELLOW}, {1536, Color.YELLOW}, {max, Color.WHITE}};
		for (int[] end : ends) {
			int colour = converter.progressToValue(end[0], max);
			assertEquals("progress " + end[0], Integer.toHexString(end[1]), Integer.toHexString(colour));
			// the colour read back from a tattoo puts the bar where that colour is
			assertEquals(Integer.toHexString(colour), Integer.toHexString(converter.progressToValue(converter.valueToProgress(colour, max), max)));
		}
	}
}
