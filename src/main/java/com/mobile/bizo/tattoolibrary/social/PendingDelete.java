/*
 * Holds one queued removal, the photo id and the author name, and derives the author's hash on
 * demand.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.HashHelper;

/**
 * A row of the Remove table: the local author's photo waiting to be deleted on the server.
 */
public class PendingDelete {
	private int id;
	private String author;
	private boolean deleted;

	public PendingDelete(int id, String author) {
		this(id, author, false);
	}

	public PendingDelete(int id, String author, boolean deleted) {
		this.id = id;
		this.author = author;
		this.deleted = deleted;
	}

	public int getId() {
		return id;
	}

	/**
	 * Same value as getId: the row's id is the photo id.
	 */
	public int getPhotoId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The photos' AuthorHash: SHA-256 of the local author.
	 */
	public String getAuthorHash() {
		// The hash is recomputed on every call; it is not cached.
		return HashHelper.calculateSHA256(author);
	}
}
