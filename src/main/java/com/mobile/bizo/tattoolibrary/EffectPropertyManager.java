/*
 * Converts lists of EffectProperty to and from a single string. Each property serializes itself as
 * name=value, and the list joins those entries with semicolons. Deserializing splits the string
 * again, reads each entry's key and builds the matching subclass by checking key prefixes,
 * skipping keys it does not recognize.
 */
package com.mobile.bizo.tattoolibrary;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for {@link EffectProperty}.
 */
public class EffectPropertyManager {
	public static final String PROPERTY_SEPARATOR = ";";

	/**
	 * deserialize matches keys by prefix, so a saved key only has to start with one of these
	 * strings.
	 */
	public static final String ADD = "add";
	public static final String BLUR = "blur";
	public static final String BRIGHTNESS = "brightness";
	public static final String CONTRAST = "contrast";
	public static final String COLOR = "color";
	public static final String FLIP_HORIZONTAL = "flipHorizontal";
	public static final String FLIP_VERTICAL = "flipVertical";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String TRANSPARENCY = "transparency";
	public static final String ERASE = "erase";
	public static final String POSITION = "position";

	/**
	 * Serializes property list into its string representation.
	 */
	public static String serialize(List<EffectProperty> properties) {
		StringBuilder builder = new StringBuilder();
		for (EffectProperty property : properties) {
			builder.append(property.serialize());
			builder.append(PROPERTY_SEPARATOR);
		}
		// Drops the trailing separator: entries a=1 and b=2 become a=1;b=2, and an empty list
		// becomes an empty string.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * Deserializes string property list from its string representation.
	 */
	public static LinkedList<EffectProperty> deserialize(String serialized) {
		LinkedList<EffectProperty> list = new LinkedList<EffectProperty>();
		String[] properties = serialized.split(PROPERTY_SEPARATOR);
		// An empty input still splits into one empty element, which getKey would reject for
		// lacking '='; this guard returns an empty list instead.
		if (serialized.length() > 0) {
			for (String property : properties) {
				// Throws IllegalArgumentException for any entry without '=', which aborts the
				// whole parse rather than skipping that entry.
				String key = EffectProperty.getKey(property);
				EffectProperty effect = null;
				if (key.startsWith(POSITION)) {
					effect = new UndoPositionEffect(property);
				} else if (key.startsWith(ERASE)) {
					// Erase and both flip entries are rebuilt without their saved value.
					effect = new EraseEffect();
				} else if (key.startsWith(TRANSPARENCY)) {
					effect = new TransparencyUndoAction(property);
				} else if (key.startsWith(HEIGHT)) {
					effect = new TattooHeightSetting(property);
				} else if (key.startsWith(WIDTH)) {
					effect = new TattooWidthUndo(property);
				} else if (key.startsWith(FLIP_HORIZONTAL)) {
					effect = new FlipHorizontalEffect();
				} else if (key.startsWith(FLIP_VERTICAL)) {
					effect = new FlipVerticalEffect();
				} else if (key.startsWith(COLOR)) {
					effect = new ColorUndoEffect(property);
				} else if (key.startsWith(CONTRAST)) {
					effect = new ContrastEffect(property);
				} else if (key.startsWith(BRIGHTNESS)) {
					effect = new BrightnessEffect(property);
				} else if (key.startsWith(BLUR)) {
					effect = new BlurEffect(property);
				} else if (key.startsWith(ADD)) {
					effect = new AddEffectAction(property);
				} else {
					// Unknown keys are logged and dropped, so the result can be shorter than the
					// number of entries.
					Log.i("TattooPropertyManager", "Unknown property for savedInstance: " + property);
				}
				if (effect != null) {
					list.add(effect);
				}
			}
		}
		return list;
	}
}
