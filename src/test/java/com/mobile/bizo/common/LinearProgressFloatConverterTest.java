/*
 * Tests a converter that maps progress linearly onto two halves, from the minimum to the middle
 * and from the middle to the maximum, in both directions.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearProgressFloatConverterTest {

	@Test
	public void endsAndMiddleMapBothWays() {
		// EffectFragment's height bar: 0.25 .. 1 .. 3
		LinearProgressFloatConverter converter = new LinearProgressFloatConverter(0.25f, 1f, 3f);
		assertEquals(0.25f, converter.progressToValue(0, 100), 1e-5f);
		assertEquals(1f, converter.progressToValue(50, 100), 1e-5f);
		assertEquals(3f, converter.progressToValue(100, 100), 1e-5f);
		// Progress 25 of 100 is halfway along the lower half: 0.25 + 0.5 * (1 - 0.25) = 0.625.
		assertEquals(0.625f, converter.progressToValue(25, 100), 1e-5f);
		// Progress 75 is halfway along the upper half: 1 + 0.5 * (3 - 1) = 2.
		assertEquals(2f, converter.progressToValue(75, 100), 1e-5f);

		assertEquals(0, converter.valueToProgress(0.25f, 100));
		assertEquals(50, converter.valueToProgress(1f, 100));
		assertEquals(100, converter.valueToProgress(3f, 100));
		assertEquals(75, converter.valueToProgress(2f, 100));
	}

	@Test
	public void settersMoveTheHalves() {
		// SimpleEffectFragment's zoom bar takes its ends from the view
		LinearProgressFloatConverter converter = new LinearProgressFloatConverter(0.5f, 1f, 2f);
		converter.setMinValue(0.2f);
		converter.setMaxValue(4f);
		// The setters move the ends while the middle stays at 1, so progress 100 of 200 still
		// gives 1.
		assertEquals(0.2f, converter.progressToValue(0, 200), 1e-5f);
		assertEquals(1f, converter.progressToValue(100, 200), 1e-5f);
		assertEquals(4f, converter.progressToValue(200, 200), 1e-5f);
	}
}
