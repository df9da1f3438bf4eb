/*
 * Defines a fixed set of named color filters, each pairing an Android ColorMatrix with a string
 * resource for its display name and a drawable for its icon. Some constants spell out a 4x5 matrix
 * directly. Most are composed when the class loads, through FilterBuilder, which starts from the
 * identity and post-concatenates brightness, contrast, saturation, sepia and hue-rotation matrices
 * in the order the calls are chained. Callers read the matrix through getMatrix and the label
 * through getDisplayName, which needs a Context to resolve the resource.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.ColorMatrix;

public enum EffectFilter {
	/**
	 * A no-argument ColorMatrix is the identity, so this filter leaves every pixel unchanged.
	 */
	NONE(new ColorMatrix(), R.string.effect_filter_none, R.drawable.filter_no_filter),
	/**
	 * Every output channel gets the same weighted sum of R, G and B, so the result is gray. For
	 * example, pure red 255 becomes about 54 on all three channels.
	 */
	GRAYSCALE(new ColorMatrix(new float[]{
						0.213f, 0.715f, 0.072f, 0f, 0,
						0.213f, 0.715f, 0.072f, 0f, 0, 
						0.213f, 0.715f, 0.072f, 0f, 0, 
						0f, 0f, 0f, 1f, 0})
					, R.string.effect_filter_grayscale, R.drawable.filter_grayscale),
	SEPIA(new ColorMatrix(new float[]{
						0.393f, 0.769f, 0.189f, 0, 0,
						0.349f, 0.686f, 0.168f, 0, 0,
						0.272f, 0.534f, 0.131f, 0, 0,
						0, 0, 0, 1, 0})
					, R.string.effect_filter_sepia, R.drawable.filter_sepia),
	/**
	 * The fourth column multiplies alpha, so each channel becomes A minus itself. An opaque pixel
	 * with R=100 gives 155, while a fully transparent pixel gives 0 after clamping.
	 */
	INVERT(new ColorMatrix(new float[]{
						-1f, 0f, 0f, 1f, 0f,
						0f, -1f, 0f, 1f, 0f,
						0f, 0f, -1f, 1f, 0f,
						0f, 0f, 0f, 1f, 0f})
					, R.string.effect_filter_invert, R.drawable.filter_invert),
	/**
	 * Each channel becomes 1.5 times (R+G+B) minus 255, clamped to 0..255. A sum of 170 or less
	 * turns black, and 340 or more turns white. A mid gray of 85 per channel gives 127.5.
	 */
	BLACK_WHITE(new ColorMatrix(new float[] {
						1.5f, 1.5f, 1.5f, 0f, -255f,
						1.5f, 1.5f, 1.5f, 0f, -255f,
						1.5f, 1.5f, 1.5f, 0f, -255f,
						0f, 0f, 0f, 1f, 0})
					, R.string.effect_filter_bw, R.drawable.filter_black_white),
	POLAROID(new ColorMatrix(new float[]{
						 1.438f, -0.122f, -0.016f, 0, -7.500f,
                        -0.062f,  1.378f, -0.016f, 0, 12.500f,
                        -0.062f, -0.122f,  1.483f, 0, -5.000f,
                         0f,      0f,      0f,      1, 0})
					, R.string.effect_filter_polaroid, R.drawable.filter_polaroid),
	/**
	 * Built by a helper because it chains two matrices.
	 */
	XRAY(xrayMatrix(), R.string.effect_filter_xray, R.drawable.filter_xray),
	
	/**
	 * Builder steps apply to the pixel in call order. Reordering them changes the result, because
	 * matrix products do not commute.
	 */
	_1977(new FilterBuilder()
				.sepia(0.5f)
				.hueRotate(330f)
				.saturation(1.2f)
				.brightness(0.8f)
				.build()
	, R.string.effect_filter_1977, R.drawable.filter__1977),
	AMARO(new FilterBuilder()
				.hueRotate(350f)
				.brightness(0.9f)
				.contrast(1.1f)
				.saturation(1.5f)
				.build()
	, R.string.effect_filter_amaro, R.drawable.filter_amaro),
	BRANNAN(new FilterBuilder()
				.sepia(0.5f)
				.brightness(1.4f)
				.build()
	, R.string.effect_filter_brannan, R.drawable.filter_brannan),
	EARLYBIRD(new FilterBuilder()
				.sepia(0.4f)
				.saturation(1.6f)
				.brightness(1.1f)
				.contrast(0.9f)
				.hueRotate(350f)
				.build()
	, R.string.effect_filter_earlybird, R.drawable.filter_earlybird),
	HEFE(new FilterBuilder()
				.brightness(1.3f)
				.sepia(0.3f)
				.saturation(1.3f)
				.hueRotate(350f)
				.contrast(0.95f)
				.build()
	, R.string.effect_filter_hefe, R.drawable.filter_hefe),
	HUDSON(new FilterBuilder()
				.brightness(1.2f)
				.contrast(0.9f)
				.hueRotate(350f)
				.build()
	, R.string.effect_filter_hudson, R.drawable.filter_hudson),
	INKWELL(new FilterBuilder()
				.saturation(0f)
				.contrast(1.2f)
				.brightness(1.05f)
				.build()
	, R.string.effect_filter_inkwell, R.drawable.filter_inkwell),
	KELVIN(new FilterBuilder()
				.sepia(0.4f)
				.saturation(2.4f)
				.contrast(1.3f)
				.brightness(1.0f)
				.build()
	, R.string.effect_filter_kelvin, R.drawable.filter_kelvin),
	LOFI(new FilterBuilder()
				.brightness(1.4f)
				.contrast(0.9f)
				.sepia(0.05f)
				.build()
	, R.string.effect_filter_lofi, R.drawable.filter_lofi),
	MAYFAIR(new FilterBuilder()
				.saturation(1.4f)
				.brightness(1.1f)
				.build()
	, R.string.effect_filter_mayfair, R.drawable.filter_mayfair),
	NASHVILLE(new FilterBuilder()
				.sepia(0.4f)
				.saturation(1.5f)
				.brightness(0.9f)
				.contrast(1.1f)
				.hueRotate(345f)
				.build()
	, R.string.effect_filter_nashville, R.drawable.filter_nashville),
	RISE(new FilterBuilder()
				.saturation(1.4f)
				.sepia(0.25f)
				.hueRotate(345f)
				.brightness(0.8f)
				.contrast(1.1f)
				.build()
	, R.string.effect_filter_rise, R.drawable.filter_rise),
	SIERRA(new FilterBuilder()
				.brightness(0.8f)
				.saturation(1.2f)
				.sepia(0.15f)
				.build()
	, R.string.effect_filter_sierra, R.drawable.filter_sierra),
	SUTRO(new FilterBuilder()
				.contrast(0.75f)
				.brightness(1.3f)
				.sepia(0.5f)
				.hueRotate(335f)
				.build()
	, R.string.effect_filter_sutro, R.drawable.filter_sutro),
	TOASTER(new FilterBuilder()
				.sepia(0.4f)
				.saturation(2.5f)
				.hueRotate(330f)
				.brightness(0.67f)
				.build()
	, R.string.effect_filter_toaster, R.drawable.filter_toaster),
	VALENCIA(new FilterBuilder()
				.sepia(0.15f)
				.saturation(1.5f)
				.brightness(0.9f)
				.build()
	, R.string.effect_filter_valencia, R.drawable.filter_valencia),
	WALDEN(new FilterBuilder()
				.sepia(0.35f)
				.brightness(0.9f)
				.contrast(1.1f)
				.hueRotate(350f)
				.saturation(1.5f)
				.build()
	, R.string.effect_filter_walden, R.drawable.filter_walden),
	WILLOW(new FilterBuilder()
				.saturation(0.02f)
				.brightness(0.85f)
				.contrast(1.2f)
				.sepia(0.02f)
				.build()
	, R.string.effect_filter_willow, R.drawable.filter_willow),
	XPRO(new FilterBuilder()
				.brightness(1.3f)
				.contrast(0.8f)
				.sepia(0.3f)
				.saturation(1.5f)
				.hueRotate(340f)
				.build()
	, R.string.effect_filter_xpro, R.drawable.filter_xpro);

	/**
	 * Shared by every user of the constant, and getMatrix returns this same instance each time.
	 */
	private final ColorMatrix matrix;
	
	public final int nameResId;

	public final int iconResId;

	private EffectFilter(ColorMatrix matrix, int nameResId, int iconResId) {
		this.matrix = matrix;
		this.nameResId = nameResId;
		this.iconResId = iconResId;
	}
	
	public String getDisplayName(Context context) {
		return context.getString(nameResId);
	}
	
	public ColorMatrix getMatrix() {
		return matrix;
	}

	/**
	 * None of these helpers touch static fields, which is what lets the enum constant initializers
	 * call them before the enum's own static initialization has finished.
	 */
	private static ColorMatrix saturation(float saturation) {
		ColorMatrix saturationMatrix = new ColorMatrix();
		// setSaturation(0) gives grayscale and setSaturation(1) gives the identity; values above 1
		// push colors further from gray.
		saturationMatrix.setSaturation(saturation);
		return saturationMatrix;
	}

	private static ColorMatrix contrast(float contrast) {
		// Only an offset is added, with no scaling. A value of 1.1 adds 25.5 to each channel and
		// 0.75 subtracts 63.75, while 1 gives the identity.
		float value = (contrast - 1f) * 255f;
		return new ColorMatrix(new float[] { 
						1f, 0f, 0f, 0f, value, 
						0f, 1f, 0f, 0f, value, 
						0f, 0f, 1f, 0f, value, 
						0f, 0f, 0f, 1f, 0f });
	}

	private static ColorMatrix brightness(float brightness) {
		// Scales each channel by the factor and offsets it so that 127.5 stays fixed. With 1.4 the
		// offset is -51, so 127.5 maps to 127.5, 255 maps to 306 (clamped) and 0 maps to -51
		// (clamped).
		return new ColorMatrix(new float[] {
						brightness, 0f, 0f, 0f, (1f - brightness)/2f * 255f,
						0f, brightness, 0f, 0f, (1f - brightness)/2f * 255f,
						0f, 0f, brightness, 0f, (1f - brightness)/2f * 255f,
						0f, 0f, 0f, 1f, 0f });
	}

	// Hue rotation around the luminance axis (0.213, 0.715, 0.072)
	private static ColorMatrix hueRotate(float rotate) {
		// Degrees to radians. For example, 330 gives about 5.76 rad, the same turn as -30 degrees.
		double radians = (float) (rotate * Math.PI / 180.0);

        float sinval = (float) Math.sin(radians);
        float cosval = (float) Math.cos(radians);

        float greenBase = cosval * -0.715f + 0.715f;
        float blueBase = -0.072f * cosval + 0.072f;
        float redBase = -0.213f * cosval + 0.213f;

        // For any angle each row sums to 1, so gray pixels (R=G=B) keep their value. At 0 degrees
        // sin is 0 and cos is 1, and the matrix reduces to the identity.
        float[] matrix = {
                sinval * -0.213f + (0.787f * cosval + 0.213f), -0.715f * sinval + greenBase, sinval * 0.928f + blueBase, 0f, 0f,
                0.143f * sinval + redBase, 0.140f * sinval + (0.285f * cosval + 0.715f), blueBase - 0.283f * sinval, 0f, 0f,
                -0.787f * sinval + redBase, 0.715f * sinval + greenBase, sinval * 0.072f + (cosval * 0.928f + 0.072f), 0f, 0f,
                0f, 0f, 0f, 1f, 0f };

		return new ColorMatrix(matrix);
	}
	
	private static ColorMatrix xrayMatrix() {
		// First step: each channel becomes 255 minus itself.
		ColorMatrix x1 = new ColorMatrix(new float[] { 
						-1f, 0f, 0f, 0f, 255f, 
						0f, -1f, 0f, 0f, 255f, 
						0f, 0f, -1f, 0f, 255f,
						0f, 0f, 0f, 1f, 0f });
		// Second step: a weighted gray, plus 40 on green and 50 on blue.
		ColorMatrix x2 = new ColorMatrix(new float[] { 
						0.3f, 0.59f, 0.11f, 0f, 0f, 
						0.3f, 0.59f, 0.11f, 0f, 40f, 
						0.3f, 0.59f, 0.11f, 0f, 50f,
						0f, 0f, 0f, 1f, 0f });
		// postConcat applies x1 first, then x2. Black (0,0,0) inverts to 255s and ends as white
		// after clamping. White inverts to 0s and ends as (0,40,50).
		x1.postConcat(x2);
		return x1;
	}

	private static ColorMatrix sepia(float scale) {
		// Blends the identity with the SEPIA coefficients: a scale of 0 gives the identity and 1
		// gives exactly the SEPIA constant's matrix.
		float oppositeScale = 1f - scale;
		return new ColorMatrix(new float[] {
							(0.393f * scale) + oppositeScale, 0.769f * scale, 0.189f * scale, 0f, 0f, 
							0.349f * scale, (0.686f * scale) + oppositeScale, 0.168f * scale, 0f, 0f, 
							0.272f * scale, 0.534f * scale, (0.131f * scale) + oppositeScale, 0f, 0f,
							0f, 0f, 0f, 1f, 0f });
	}

	private static class FilterBuilder {
		/**
		 * Starts as the identity, so an empty chain builds a no-op filter.
		 */
		private final ColorMatrix matrix = new ColorMatrix(); 
		
		public FilterBuilder() { 
		}
		
		public FilterBuilder contrast(float contrast) {
			matrix.postConcat(EffectFilter.contrast(contrast));
			return this;
		}
		
		public FilterBuilder brightness(float brightness) {
			matrix.postConcat(EffectFilter.brightness(brightness));
			return this;
		}

		public FilterBuilder hueRotate(float rotate) {
			matrix.postConcat(EffectFilter.hueRotate(rotate));
			return this;
		}
		
		public FilterBuilder saturation(float saturation) {
			matrix.postConcat(EffectFilter.saturation(saturation));
			return this;
		}

		public FilterBuilder sepia(float scale) {
			matrix.postConcat(EffectFilter.sepia(scale));
			return this;
		}

		public ColorMatrix build() {
			// Returns the builder's own matrix rather than a new one; the enum constant keeps that
			// instance.
			return matrix;
		}
	}

	private static ColorMatrix matrix1977() {
		ColorMatrix matrix = sepia(0.5f);
		// preConcat puts each new matrix before the existing ones. The pixel therefore passes
		// through brightness, saturation, hue and then sepia, the reverse of the written order.
		matrix.preConcat(hueRotate(330f));
		matrix.preConcat(saturation(1.2f));
		matrix.preConcat(brightness(0.8f));
		return matrix;
	}
	
	private static ColorMatrix kelvinMatrix() {
		ColorMatrix matrix = sepia(0.4f);
		// postConcat keeps the written order. The KELVIN builder chain adds brightness(1.0), which
		// is the identity, so it yields the same steps.
		matrix.postConcat(saturation(2.4f));
		matrix.postConcat(contrast(1.3f));
		return matrix;
	}
	
	private static ColorMatrix mayfairMatrix() {
		ColorMatrix matrix = saturation(1.4f);
		matrix.postConcat(brightness(1.1f));
		return matrix;
	}
	
	private static ColorMatrix sutroMatrix() {
		ColorMatrix matrix = contrast(0.75f);
		matrix.postConcat(brightness(1.3f));
		matrix.postConcat(sepia(0.5f));
		matrix.postConcat(hueRotate(335f));
		return matrix;
	}

	private static ColorMatrix toasterMatrix() {
		ColorMatrix matrix = sepia(0.4f);
		matrix.postConcat(saturation(2.5f));
		matrix.postConcat(hueRotate(330f));
		matrix.postConcat(brightness(0.67f));
		return matrix;
	}

	private static ColorMatrix waldenMatrix() {
		ColorMatrix matrix = sepia(0.35f);
		matrix.postConcat(brightness(0.9f));
		matrix.postConcat(contrast(1.1f));
		matrix.postConcat(hueRotate(350f));
		matrix.postConcat(saturation(1.5f));
		return matrix;
	}

	private static ColorMatrix xproMatrix() {
		ColorMatrix matrix = brightness(1.3f);
		matrix.postConcat(contrast(0.8f));
		matrix.postConcat(sepia(0.3f));
		matrix.postConcat(saturation(1.5f));
		matrix.postConcat(hueRotate(340f));
		return matrix;
	}
}
