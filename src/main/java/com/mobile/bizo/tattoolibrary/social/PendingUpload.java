/*
 * Holds one queued upload: author, name, category, local path and an accepted flag. The author
 * hash is computed each time it is asked for.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.HashHelper;

/**
 * A row of the Upload table: a local photo waiting to be sent by the users-content worker.
 */
public class PendingUpload {
	private String author;
	private String name;
	private int categoryId;
	private String localPath;
	private boolean accepted;
	private boolean uploaded;

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted) {
		// A row built this way starts as not uploaded.
		this(author, name, categoryId, localPath, accepted, false);
	}

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted, boolean uploaded) {
		this.author = author;
		this.name = name;
		this.categoryId = categoryId;
		this.localPath = localPath;
		this.accepted = accepted;
		this.uploaded = uploaded;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The photos' AuthorHash: SHA-256 of the local author.
	 */
	public String getAuthorHash() {
		return HashHelper.calculateSHA256(author);
	}

	public String getName() {
		// UsersContentStore.setPhotoUploaded marks rows by this name, so the name is what
		// identifies an upload when it is marked as sent.
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * TattooUploader stores the photo's Uri string as the local path.
	 */
	public String getImageUri() {
		// Returns the same string as getLocalPath; both methods read one field.
		return localPath;
	}

	public boolean isAccepted() {
		return accepted;
	}
}
