/*
 * Base for effect panels. Subclasses implement onReset and restore, and hasDrawers returns true
 * unless it is overridden.
 */
package com.mobile.bizo.tattoolibrary;

public abstract class EffectPanelFragment extends TattooBaseFragment {

	/**
	 * Called when the panel's changes are discarded.
	 */
	public abstract void onReset();

	public abstract void restore();

	public boolean hasDrawers() {
		return true;
	}

}
