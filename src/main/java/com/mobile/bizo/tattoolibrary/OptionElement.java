/*
 * Immutable, serializable description of one editor option: name and icon resource ids, the action
 * type, which layer it applies to, and the row layout it uses. The five-argument constructor
 * leaves canShowNewLabel false.
 */
package com.mobile.bizo.tattoolibrary;

import java.io.Serializable;

public class OptionElement implements Serializable {
	
	public final int nameResId;
	public final int iconResId;
	public final OptionType type;
	public final SupportedLayers supportedLayers;
	public final LayoutType layoutType;
	public final boolean canShowNewLabel;
	
	public OptionElement(int nameId, int iconId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType) {
		this(nameId, iconId, type, supportedLayers, layoutType, false);
	}
	
	public OptionElement(int nameId, int iconId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType, boolean canShowNewLabel) {
		this.nameResId = nameId;
		this.iconResId = iconId;
		this.type = type;
		this.supportedLayers = supportedLayers;
		this.layoutType = layoutType;
		this.canShowNewLabel = canShowNewLabel;
	}
	
	public static enum OptionType {
		LAYERS,
		ADD_TATTOO,
		OPACITY,
		HEIGHT,
		WIDTH,
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		COLOR,
		BLUR,
		CONTRAST,
		BRIGHTNESS,
		SKEW_HORIZONTAL,
		SKEW_VERTICAL,
		RESET,
		ROTATE_CW,
		ROTATE_CCW,
		SEPARATOR,
		MENU,
		RATE,
		SHARE,
		FILTERS,
		CHANGE_BG,
		TATTOO,
		FLIP,
		ERASE,
		ZOOM,
	}
	
	public static enum SupportedLayers {
		TATTOO,
		PHOTO,
		BOTH;
		
		/**
		 * BOTH matches any layer; otherwise only an equal value matches. The test is one-sided:
		 * BOTH.isCompatibleWith(PHOTO) is true, but PHOTO.isCompatibleWith(BOTH) is false.
		 */
		public boolean isCompatibleWith(SupportedLayers layer) {
			return (this == BOTH || this == layer);
		}
	}
	
	public static enum LayoutType {
		UPPER_ROW(0, R.layout.options_upper_row),
		LOWER_ROW(1, R.layout.options_lower_row),
		SEPARATOR(2, R.layout.options_separator_row),
		;
		
		/**
		 * Each constant has its own id, 0 to 2, paired with the layout resource for that row.
		 */
		public final int typeId;
		public final int layoutResId;
		
		private LayoutType(int typeId, int layoutResId) {
			this.typeId = typeId;
			this.layoutResId = layoutResId;
		}
	}
}
