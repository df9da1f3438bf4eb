package com.mobile.bizo.tattoolibrary;

public class ColorUndoEffect extends EffectProperty {

    private static final String SEPARATOR2 = ",";

    private int fromColor;
    private int toColor;

    public ColorUndoEffect(int fromColor, int toColor) {
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    @Override
    public void apply(EffectView effectView) {
        effectView.setCurrentTattooColors(getFromColor(), getToColor());
    }

    @Override
    public int getLabelResId() {
        return R.string.effect_undo_color;
    }

    @Override
    protected String getValueString() {
        // Serialized as "from,to". The string constructor below parses the same form.
        return intToString(fromColor) + SEPARATOR2 + intToString(toColor);
    }

    @Override
    protected String getName() {
        return "color";
    }

    public int getToColor() {
        return toColor;
    }

    public int getFromColor() {
        return fromColor;
    }

    public ColorUndoEffect(String properties) throws IllegalArgumentException {
        super(properties);
        String s = parseValue(properties);
        // Splits at the first comma only. Input without a comma has no second part to parse.
        String parts[] = s.split(SEPARATOR2, 2);
        this.fromColor = parseIntValue(parts[0].trim());
        this.toColor = parseIntValue(parts[1].trim());
    }

}
