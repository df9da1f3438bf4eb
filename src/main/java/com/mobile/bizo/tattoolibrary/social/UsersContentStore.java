/*
 * Each method forwards to a single UsersContentDatabase call with its arguments unchanged. The
 * methods pair each pending list (reports, likes, removals, uploads) with its matching sent
 * setter, and also cover the last-update stamp and the saving of categories and photos.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.util.List;

/**
 * What the users-content worker reads and marks, over UsersContentDatabase. The "sent" setters
 * mark what reached the server (ReportSended, LikeSended, Remove.Deleted, Upload.Uploaded), not
 * the user's own Reported, Liked and Deleted flags.
 */
public class UsersContentStore {
	/**
	 * Protected, so a subclass can reach the same database.
	 */
	protected final UsersContentDatabase database;

	public UsersContentStore(UsersContentDatabase database) {
		this.database = database;
	}

	public List<UsersContentPhoto> getPhotosToReport() {
		return database.getPendingReports();
	}

	/**
	 * Reports, likes and removals are identified by int id, while uploads are identified by name
	 * (see setPhotoUploaded).
	 */
	public void setPhotoReported(int id, boolean reported) {
		database.setReportSended(id, reported);
	}

	public List<UsersContentPhoto> getPhotosToLike() {
		return database.getPendingLikes();
	}

	public void setPhotoLiked(int id, boolean liked) {
		database.setLikeSended(id, liked);
	}

	public List<PendingDelete> getPendingRemovals() {
		return database.getPendingRemovals();
	}

	/**
	 * Maps to setRemoved, which sets the Remove table's Deleted flag.
	 */
	public void setPhotoDeleted(int id, boolean deleted) {
		database.setRemoved(id, deleted);
	}

	public List<PendingUpload> getPhotosToUpload() {
		return database.getPendingUploads();
	}

	public void setPhotoUploaded(String name, boolean uploaded) {
		database.setUploaded(name, uploaded);
	}

	/**
	 * Returns the stamp as the string it was saved as; nothing here parses it.
	 */
	public String getModifyDatetime() {
		return database.getLastUpdate();
	}

	public void setModifyDatetime(String modifyDatetime) {
		database.setLastUpdate(modifyDatetime);
	}

	public void updateCategories(List<UsersContentCategory> categories) {
		database.saveCategories(categories);
	}

	public void updatePhotos(List<UsersContentPhoto> photos) {
		database.savePhotos(photos);
	}
}
