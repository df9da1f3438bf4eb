/*
 * An undoable effect property that holds a tattoo width. apply sets that width on the EffectView,
 * and the value is written under the name "width" as a float string that the String constructor
 * parses back.
 */
package com.mobile.bizo.tattoolibrary;

public class TattooWidthUndo extends EffectProperty {
    
    private float width;

    public TattooWidthUndo(float width) {
        this.width = width;
    }

    @Override
    public void apply(EffectView effectView) {
        effectView.setTattooWidth(getWidth());
    }

    @Override
    public int getLabelResId() {
        return R.string.effect_undo_width;
    }

    @Override
    protected String getValueString() {
        return floatToString(width);
    }
    
    public float getWidth() {
        return width;
    }

    /**
     * The superclass constructor handles the string first. parseValue then extracts the value
     * part, and parseFloatValue converts it, throwing IllegalArgumentException when the string
     * does not parse.
     */
    public TattooWidthUndo(String str) throws IllegalArgumentException {
        super(str);
        str = parseValue(str);
        width = parseFloatValue(str);
    }
    
    /** Returns unique name for this effect. */
    @Override
    protected String getName() {
        return "width";
    }
}
