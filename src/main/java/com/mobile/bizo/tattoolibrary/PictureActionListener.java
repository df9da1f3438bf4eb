package com.mobile.bizo.tattoolibrary;

/**
 * Receives the loading state of a tattoo picked for the editor.
 */
public interface PictureActionListener {

	public void onTattooLoading(TattooSource picture);
	
	public void onTattooLoaded(TattooSource picture);
	
	public void onTattooLoadFailed(TattooSource picture);
}
