package com.mobile.bizo.tattoolibrary;

/**
 * Adding new image history action
 * 
 *
 */
public class AddEffectAction extends EffectProperty {
	public AddEffectAction() {
		
	}
	
	/**
	 * Called during replay from properties
	 * 
	 * @param value
	 * @throws IllegalArgumentException
	 */
	public AddEffectAction(String value) throws IllegalArgumentException {
		super(value);
	}

	@Override
	protected String getName() {
		// Name under which this action is written to the store. The empty value string means no
		// extra data is saved.
		return "add";
	}

	@Override
	protected String getValueString() {
		return "";
	}
	
	@Override
	public void apply(EffectView view) {
		// Applying this action only notifies the view that the tattoo canvas has changed.
		view.notifyTattooCanvasChanged();
	}
	
	@Override
	public int getLabelResId() {
		return R.string.effect_undo_add;
	}
}
