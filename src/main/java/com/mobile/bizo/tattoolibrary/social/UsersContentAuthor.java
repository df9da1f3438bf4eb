/*
 * Holds one author's rank, name, photo, likes total, hash and a flag for whether it is the current
 * user. Several getters are aliases that read the same field.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.io.Serializable;

/**
 * One author as the users-content server returns it (getAuthorRanks.py, getAuthor.py). The
 * ranking fragment saves a list of these in its state, so it is Serializable.
 */
public class UsersContentAuthor implements Serializable {
	/**
	 * A fixed value, so state saved earlier can still be restored as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int rank;
	private String name;
	private String photoUri;
	private int allLikesCount;
	private String authorHash;
	private boolean me;

	public UsersContentAuthor(int rank, String name, String photoUri, int allLikesCount, String authorHash, boolean me) {
		this.rank = rank;
		this.name = name;
		this.photoUri = photoUri;
		this.allLikesCount = allLikesCount;
		this.authorHash = authorHash;
		this.me = me;
	}

	public int getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	/**
	 * getPhotoUrl and getAvatarUrl both return photoUri; likewise getHash and getId both return
	 * authorHash.
	 */
	public String getPhotoUrl() {
		return photoUri;
	}

	public String getAvatarUrl() {
		return photoUri;
	}

	public int getLikes() {
		return allLikesCount;
	}

	public String getHash() {
		return authorHash;
	}

	public String getId() {
		return authorHash;
	}

	public boolean isCurrentUser() {
		return me;
	}
}
