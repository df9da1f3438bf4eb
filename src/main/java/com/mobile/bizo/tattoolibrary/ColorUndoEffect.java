/*
 * Holds a tattoo's multiply and add colour values and puts them back on an EffectView through
 * setCurrentTattooColors. It also writes both values as one value string through the
 * EffectProperty helpers and rebuilds itself from that string.
 */
package com.mobile.bizo.tattoolibrary;

public class ColorUndoEffect extends EffectProperty {

    private static final String VALUE_SEPARATOR = ",";

    private int mulColor;
    private int addColor;

    /**
     * Stores the two colours exactly as given. apply later passes them to the view in the same
     * multiply-then-add order.
     */
    public ColorUndoEffect(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;
    }

    @Override
    public void apply(EffectView effectView) {
        effectView.setCurrentTattooColors(getMulColor(), getAddColor());
    }

    @Override
    public int getLabelResId() {
        return R.string.effect_undo_color;
    }

    @Override
    protected String getValueString() {
        // Serialized as "mul,add". The string constructor below parses the same form.
        return intToString(mulColor) + VALUE_SEPARATOR + intToString(addColor);
    }

    @Override
    protected String getName() {
        return "color";
    }

    public int getAddColor() {
        return addColor;
    }

    public int getMulColor() {
        return mulColor;
    }

    public ColorUndoEffect(String properties) throws IllegalArgumentException {
        super(properties);
        String s = parseValue(properties);
        // The limit of 2 sends everything after the first separator to the add part, so "1,2,3"
        // yields mul "1" and add "2,3". Trimming lets "1, 2" parse the same as "1,2".
        String parts[] = s.split(VALUE_SEPARATOR, 2);
        this.mulColor = parseIntValue(parts[0].trim());
        this.addColor = parseIntValue(parts[1].trim());
    }

}
