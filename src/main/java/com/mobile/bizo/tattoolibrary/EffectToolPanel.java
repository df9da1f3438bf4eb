package com.mobile.bizo.tattoolibrary;

public abstract class EffectToolPanel extends TattooBaseFragment {

	/**
	 * Called when the panel's changes are discarded.
	 */
	public abstract void onReset();

	public abstract void onApply();

	public boolean isDismissible() {
		return true;
	}

}
