package com.mobile.bizo.tattoolibrary;

/**
 * Receives edit, delete and share requests for one tattoo item.
 */
public interface PictureActionListener {

	public void onEdit(TattooItem picture);
	
	public void onDelete(TattooItem picture);
	
	public void onShare(TattooItem picture);
}
