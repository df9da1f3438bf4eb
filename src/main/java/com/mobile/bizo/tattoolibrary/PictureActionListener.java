package com.mobile.bizo.tattoolibrary;

/**
 * Receives edit, delete and share requests for one tattoo item.
 */
public interface PictureActionListener {

	public void onEdit(TattooSource picture);
	
	public void onDelete(TattooSource picture);
	
	public void onShare(TattooSource picture);
}
