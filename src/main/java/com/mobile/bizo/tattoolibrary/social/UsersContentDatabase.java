/*
 * Keeps a local SQLite store of photos, categories, pending uploads, pending removals and one
 * Global settings row. The schema and seed rows come from a prebuilt database in the app assets.
 * upgradeDatabase must be called first: it compares Global.DBVersion of the file on the device
 * with the integer in the "photosVersion" asset. If no readable file exists it copies the asset
 * into place; if the asset is newer it merges the old rows into a fresh asset copy and swaps the
 * files. It then opens the shared `database` connection, which every query and update method uses,
 * so calling them before that open throws NullPointerException.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UsersContentDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "photos.db";
	/**
	 * Static and set by each constructor call, so every instance shares the latest paths.
	 * readOldVersion, ensureOpen and upgradeDatabase read them and rely on a constructor having
	 * run.
	 */
	private static String dbPath;
	private static String tempDbPath;
	/**
	 * 10 KiB chunk size for copying the asset database file.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;

	/**
	 * Opened directly through SQLiteDatabase.openDatabase in ensureOpen, not through
	 * getWritableDatabase, and kept open until close().
	 */
	private SQLiteDatabase database;
	private final Context context;

	public static String getDbPath(Context context) {
		File database = context.getDatabasePath(DATABASE_NAME);
		return database.getAbsolutePath();
	}

	private static String getTempDbPath(Context context) {
		File database = context.getDatabasePath("photos_temp.db");
		return database.getAbsolutePath();
	}

	public UsersContentDatabase(Context context) {
		// The helper version stays at 1; the asset version is tracked separately in
		// Global.DBVersion, so asset changes never reach onUpgrade.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
		
		dbPath = getDbPath(context);
		tempDbPath = getTempDbPath(context);
	}

	/**
	 * Left empty because the schema comes from the copied asset file rather than from SQL run
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Called after migrateDatabase has closed its connection to the temp file, so the migrated
	 * copy takes the main path and the old file is gone.
	 */
	private void replaceFile(String originalPath, String newPath) {
		(new File(originalPath)).delete();
		(new File(newPath)).renameTo(new File(originalPath));
	}

	/**
	 * Opens the fresh asset copy and attaches the current main file as "oldDB", then pulls user
	 * rows across. INSERT OR REPLACE lets old rows overwrite asset rows that conflict, while asset
	 * rows with no old counterpart stay. For example, if the asset holds photos 5 and 7 and the
	 * old file holds photo 5 with Liked=1, the result has 5 from the old file and 7 from the
	 * asset. DBVersion is not copied; upgradeDatabase writes it afterwards.
	 */
	private void migrateDatabase(String mainDbPath, String tempDbPath) throws IOException {
		String attachedDb = "oldDB";

		SQLiteDatabase db = SQLiteDatabase.openDatabase(tempDbPath, null, SQLiteDatabase.OPEN_READWRITE);

		db.execSQL("ATTACH '" + mainDbPath + "' AS " + attachedDb);

		// Older databases lack this column; the error is ignored when it already exists
		execSQLSafely(db, "ALTER TABLE " + attachedDb + ".Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0");

		// These columns must exist in both schemas; the ALTER above adds ReportIssue to old files
		// that lack it, so the SELECT does not fail.
		String photoFields = "Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted";
		db.execSQL("INSERT OR REPLACE INTO Photos(" + photoFields + ") SELECT " + photoFields + " FROM " + attachedDb + ".Photos");

		//Categories
		String categoriesFields = "Id, Name";
		db.execSQL("INSERT OR REPLACE INTO Categories(" + categoriesFields + ") SELECT " + categoriesFields + " FROM " + attachedDb + ".Categories");

		//Remove
		String removeFields = "Id, Author, Deleted";
		db.execSQL("INSERT OR REPLACE INTO Remove(" + removeFields + ") SELECT " + removeFields + " FROM " + attachedDb + ".Remove");

		//Upload
		String uploadFields = "Author, Name, CategoryId, LocalPath, Accepted, Uploaded";
		db.execSQL("INSERT OR REPLACE INTO Upload(" + uploadFields + ") SELECT " + uploadFields + " FROM " + attachedDb + ".Upload");

		//Global
		db.execSQL("UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM " + attachedDb + ".Global)");
		db.execSQL("UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM " + attachedDb + ".Global)");

		// Detached and closed before replaceFile runs, so neither file is still held by this
		// connection when it is deleted or renamed.
		db.execSQL("DETACH " + attachedDb);
		db.close();
	}

	private void copyAssetDatabase(String dbPath) throws IOException {
		// Makes the helper open or create photos.db first, which also creates the databases
		// directory, so the FileOutputStream below can open its target path.
		getReadableDatabase();

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = context.getAssets().open("photos.db");
			outputStream = new FileOutputStream(dbPath);

			byte buffer[] = new byte[BUFFER_SIZE];
			int length;
			// read returns -1 at end of stream, which ends the loop; each chunk writes only the
			// bytes actually read.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} finally {
			// Close failures are swallowed so that an IOException from the copy itself is the one
			// that propagates.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns null if the asset is missing, empty (readLine gives null and parseInt throws) or not
	 * an integer. A file reading "12" gives 12. A null result makes upgradeDatabase skip the
	 * upgrade when a database already exists.
	 */
	private Integer readAssetVersion() {
		final BufferedReader reader;
		Integer assetDatabaseVersion = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("photosVersion")));
			try {
				assetDatabaseVersion = Integer.parseInt(reader.readLine());
			} catch (Exception e) {
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		return assetDatabaseVersion;
	}

	/**
	 * Returns null when the main file is missing, cannot be opened, or the Global query raises
	 * SQLiteException. upgradeDatabase treats null as "no usable database" and overwrites the file
	 * with the asset copy.
	 */
	private Integer readOldVersion() {
		if (!context.getDatabasePath(DATABASE_NAME).exists()) {
			return null;
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		int version = 0;
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			return null;
		}
		try {
			cursor = db.rawQuery("SELECT * FROM Global", null);
			// Only the first Global row is read.
			cursor.moveToFirst();
			version = cursor.getInt(cursor.getColumnIndex("DBVersion"));
		} catch (SQLiteException e) {
			Log.e("UsersContentDB", "old version exc", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return version;
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Reuses an open connection; otherwise opens the main file read-write at dbPath.
	 */
	private boolean ensureOpen() {
		if (!isOpen()) {
			database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			if (database == null)
				return false;
		}
		return true;
	}

	@Override
	public synchronized void close() {
		if (isOpen()) {
			database.close();
		}
		super.close();
	}

	/**
	 * Three cases. With no old version, the asset is copied straight over dbPath. If old is 3 and
	 * the asset is 4, the asset goes to the temp path, old rows are merged in, and the temp file
	 * replaces the main one. If the versions are equal, or the asset version is unreadable,
	 * nothing is copied.
	 */
	public synchronized void upgradeDatabase() throws IOException {
		Integer oldVersion = readOldVersion();
		Integer newVersion = readAssetVersion();

		boolean doMigration = false;

		if (oldVersion == null) {
			doMigration = true;
			copyAssetDatabase(dbPath);
		} else if (newVersion != null && newVersion > oldVersion) {
			doMigration = true;
			copyAssetDatabase(tempDbPath);
			migrateDatabase(dbPath, tempDbPath);
			replaceFile(dbPath, tempDbPath);
		} else {
			doMigration = false;//no upgrade needed
		}

		// Opened only after any file swap, so the connection points at the new file; the boolean
		// result is ignored.
		ensureOpen();
		if (doMigration) {
			//Update db version
			setDbVersion(database, newVersion);
		}
	}

	private void setDbVersion(SQLiteDatabase db, Integer version) {
		// Updates every Global row; the value is concatenated, not bound.
		db.execSQL("UPDATE Global SET DBVersion=" + version);
	}

	/**
	 * Each category runs as its own statement without a transaction; OR REPLACE overwrites a
	 * conflicting row instead of failing.
	 */
	public synchronized void saveCategories(List<UsersContentCategory> categories) {
		for (UsersContentCategory category : categories) {
			database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)", new String[] { String.valueOf(category.getId()),
					category.getName() });
		}
	}

	/**
	 * An empty table gives an empty list: moveToFirst fails and the loop runs zero times.
	 */
	public synchronized List<UsersContentCategory> getCategories() {
		Cursor cursor = database.rawQuery("SELECT * FROM Categories", null);
		List<UsersContentCategory> result = new ArrayList<UsersContentCategory>(cursor.getCount());
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); ++i) {
			result.add(new UsersContentCategory(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Name"))));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	public synchronized void setLocalAuthor(String authorName) {
		// Updates every Global row; if the table has no row, nothing is stored and getLocalAuthor
		// returns null.
		database.execSQL("UPDATE Global SET LocalAuthor=?", new String[] { authorName });
	}

	public synchronized String getLocalAuthor() {
		Cursor cursor = database.rawQuery("SELECT LocalAuthor FROM Global", null);
		if (cursor.moveToFirst()) {
			String localAuthor = cursor.getString(cursor.getColumnIndex("LocalAuthor"));
			cursor.close();
			return localAuthor;
		} else {
			cursor.close();
			return null;
		}

	}

	public synchronized void setLastUpdate(String lastUpdate) {
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[] { lastUpdate });
	}

	public synchronized String getLastUpdate() {
		Cursor cursor = database.rawQuery("SELECT LastUpdate FROM Global", null);
		if (cursor.moveToFirst()) {
			String lastUpdate = cursor.getString(cursor.getColumnIndex("LastUpdate"));
			cursor.close();
			return lastUpdate;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Results are appended to `list` when given; startIndex and maxItems apply only when both are
	 * non-null.
	 */
	public synchronized List<Integer> getPhotoIdsByLikes(boolean includeBlocked, boolean includeDeleted, Integer filterByCategoryId,
			String authorHash, Integer startIndex, Integer maxItems, List<Integer> list) {
		return queryPhotoIdsSorted(includeBlocked, includeDeleted, "LikesCount", filterByCategoryId, authorHash, startIndex, maxItems, list);
	}

	public synchronized List<Integer> getPhotoIdsByPublishDate(boolean includeBlocked, boolean includeDeleted, Integer filterByCategoryId,
			String authorHash, Integer startIndex, Integer maxItems, List<Integer> list) {
		return queryPhotoIdsSorted(includeBlocked, includeDeleted, "PublishDatetime", filterByCategoryId, authorHash, startIndex, maxItems, list);
	}

	/**
	 * Appends each row's Id to `list`, or to a new list sized to the row count when `list` is
	 * null, and returns that list.
	 */
	protected synchronized List<Integer> queryPhotoIds(String query, String[] args, List<Integer> list) {
		Cursor cursor = database.rawQuery(query, args);
		if (list == null) {
			list = new ArrayList<Integer>(cursor.getCount());
		}
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); ++i) {
			list.add(cursor.getInt(cursor.getColumnIndex("Id")));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Arguments are added in placeholder order: Blocked, Deleted, optional CategoryId, optional
	 * AuthorHash, then offset and count. Blocked<=0 keeps only unblocked rows, while <=1 keeps
	 * both. Example: includeBlocked false, includeDeleted true, category 3, author null, start 20,
	 * max 10 gives args ["0","1","3","20","10"] and "...AND CategoryId=? ORDER BY LikesCount DESC
	 * LIMIT ?, ?", which skips 20 rows and returns up to 10.
	 */
	protected synchronized List<Integer> queryPhotoIdsSorted(boolean includeBlocked, boolean includeDeleted, String orderBy, Integer filterByCategoryId,
			String authorHash, Integer startIndex, Integer maxItems, List<Integer> list) {

		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(includeBlocked ? 1 : 0));
		args.add(String.valueOf(includeDeleted ? 1 : 0));

		String filtering = filterByCategoryId != null ? "AND CategoryId=? " : "";
		if (filterByCategoryId != null) {
			args.add(String.valueOf(filterByCategoryId));
		}

		if (authorHash != null) {
			filtering += "AND AuthorHash=? ";
			args.add(authorHash);
		}

		String limit = "";
		if (startIndex != null && maxItems != null) {
			limit = " LIMIT ?, ?";
		}

		if (startIndex != null && maxItems != null) {
			args.add(String.valueOf(startIndex));
			args.add(String.valueOf(maxItems));
		}

		// orderBy is concatenated rather than bound; the callers shown pass only LikesCount or
		// PublishDatetime.
		return queryPhotoIds("SELECT Id FROM Photos WHERE Blocked<=? AND Deleted<=? " + filtering + "ORDER BY " + orderBy + " DESC" + limit, args.toArray(new String[args.size()]), list);
	}

	public synchronized List<UsersContentPhoto> getPhotosByAuthor(boolean includeBlocked, boolean includeDeleted, String authorHash) {
		List<UsersContentPhoto> list = new ArrayList<UsersContentPhoto>();
		fillPhotosByAuthor(includeBlocked, includeDeleted, authorHash, list);
		return list;
	}

	public synchronized List<UsersContentPhoto> getPhotos(boolean includeBlocked, boolean includeDeleted) {
		List<UsersContentPhoto> list = new ArrayList<UsersContentPhoto>();
		fillPhotos(includeBlocked, includeDeleted, list);
		return list;
	}

	public synchronized void fillPhotosByLikes(boolean includeBlocked, boolean includeDeleted, Integer filterByCategoryId, int startIndex,
			int maxItems, String authorHash, List<UsersContentPhoto> list) {
		fillPhotosSorted(includeBlocked, includeDeleted, "LikesCount", filterByCategoryId, startIndex, maxItems, authorHash, list);
	}

	public synchronized void fillPhotosByPublishDate(boolean includeBlocked, boolean includeDeleted, Integer filterByCategoryId, int startIndex,
			int maxItems, String authorHash, List<UsersContentPhoto> list) {
		fillPhotosSorted(includeBlocked, includeDeleted, "PublishDatetime", filterByCategoryId, startIndex, maxItems, authorHash, list);
	}

	/**
	 * Same filter building as queryPhotoIdsSorted, but the LIMIT clause is always present because
	 * startIndex and maxItems are primitives.
	 */
	protected synchronized void fillPhotosSorted(boolean includeBlocked, boolean includeDeleted, String orderBy, Integer filterByCategoryId,
			int startIndex, int maxItems, String authorHash, List<UsersContentPhoto> list) {

		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(includeBlocked ? 1 : 0));
		args.add(String.valueOf(includeDeleted ? 1 : 0));

		String filtering = filterByCategoryId != null ? "AND CategoryId=? " : "";
		if (filterByCategoryId != null) {
			args.add(String.valueOf(filterByCategoryId));
		}

		if (authorHash != null) {
			filtering += "AND AuthorHash=? ";
			args.add(authorHash);
		}

		args.add(String.valueOf(startIndex));
		args.add(String.valueOf(maxItems));

		queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? " + filtering + "ORDER BY " + orderBy + " DESC LIMIT ?, ?", args.toArray(new String[args.size()]), list);
	}

	/**
	 * No ORDER BY, so rows come in whatever order SQLite returns them.
	 */
	public synchronized void fillPhotosByAuthor(boolean includeBlocked, boolean includeDeleted, String authorHash, List<UsersContentPhoto> list) {
		queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? AND AuthorHash=?", new String[] { String.valueOf(includeBlocked ? 1 : 0),
				String.valueOf(includeDeleted ? 1 : 0), authorHash }, list);
	}

	public synchronized void fillPhotos(boolean includeBlocked, boolean includeDeleted, List<UsersContentPhoto> list) {
		queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=?", new String[] { String.valueOf(includeBlocked ? 1 : 0),
				String.valueOf(includeDeleted ? 1 : 0) }, list);
	}

	public synchronized boolean hasPhoto(String photoName, String authorHash) {
		// True when at least one row matches both name and author hash.
		Cursor cursor = database.rawQuery("SELECT * FROM Photos WHERE Name=? AND AuthorHash=?", new String[] { photoName, authorHash });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * All inserts share one transaction. endTransaction in finally commits only if
	 * setTransactionSuccessful was reached, so an exception rolls back every row and propagates,
	 * and the method never returns false.
	 */
	public synchronized boolean savePhotos(List<UsersContentPhoto> photos) {
		database.beginTransactionNonExclusive();
		try {
			String insertPart = "INSERT OR REPLACE INTO Photos (Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) VALUES (?,?,?,?,?,?,?,?,";
			// Locally stored report and like state of an existing row is kept
			String valuesPart = "(SELECT Reported FROM Photos WHERE Id=?),(SELECT ReportIssue FROM Photos WHERE Id=?),(SELECT ReportSended FROM Photos WHERE Id=?),(SELECT Liked FROM Photos WHERE Id=?),(SELECT LikeSended FROM Photos WHERE Id=?),?)";
			for (UsersContentPhoto photo : photos) {
				String id = String.valueOf(photo.getId());
				// Bound by position: id→Id, getAuthorHash→AuthorHash, getName→Name,
				// getCategoryId→CategoryId, getLikesCount→LikesCount, isFeatured→Important,
				// getPublishDatetime→PublishDatetime, isBlocked→Blocked, then id five times for the
				// subqueries, and isDeleted→Deleted. For an Id not yet stored, the subqueries yield
				// NULL.
				database.execSQL(insertPart + valuesPart, new String[] { id, photo.getAuthorHash(), photo.getName(), String.valueOf(photo.getCategoryId()),
						String.valueOf(photo.getLikesCount()), String.valueOf(photo.isFeatured() ? 1 : 0), photo.getPublishDatetime(),
						String.valueOf(photo.isBlocked() ? 1 : 0), id, id, id, id, id, String.valueOf(photo.isDeleted() ? 1 : 0) });
			}
			database.setTransactionSuccessful();
			return true;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Fills `list`, or a new list when it is null, with one photo per row. The query must select
	 * every column readPhoto reads.
	 */
	protected synchronized List<UsersContentPhoto> queryPhotos(String query, String[] args, List<UsersContentPhoto> list) {
		Cursor cursor = database.rawQuery(query, args);
		if (list == null) {
			list = new ArrayList<UsersContentPhoto>(cursor.getCount());
		}

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); ++i) {
			list.add(readPhoto(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}

	protected UsersContentPhoto readPhoto(Cursor cursor) {
		// Columns are looked up by name, and each integer flag becomes true when greater than 0.
		return new UsersContentPhoto(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("AuthorHash")),
				cursor.getString(cursor.getColumnIndex("Name")), cursor.getInt(cursor.getColumnIndex("CategoryId")), cursor.getInt(cursor.getColumnIndex("LikesCount")),
				cursor.getInt(cursor.getColumnIndex("Important")) > 0, cursor.getString(cursor.getColumnIndex("PublishDatetime")),
				cursor.getInt(cursor.getColumnIndex("Blocked")) > 0, cursor.getInt(cursor.getColumnIndex("Reported")) > 0,
				cursor.getInt(cursor.getColumnIndex("ReportIssue")), cursor.getInt(cursor.getColumnIndex("ReportSended")) > 0,
				cursor.getInt(cursor.getColumnIndex("Liked")) > 0, cursor.getInt(cursor.getColumnIndex("LikeSended")) > 0,
				cursor.getInt(cursor.getColumnIndex("Deleted")) > 0);
	}

	/**
	 * Returns null when no row has this Id.
	 */
	public synchronized UsersContentPhoto getPhoto(int id) {
		Cursor cursor = database.rawQuery("SELECT * FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		UsersContentPhoto photo = null;
		if (cursor.moveToFirst()) {
			photo = readPhoto(cursor);
		}
		cursor.close();
		return photo;
	}

	public synchronized String getAuthorHash(int id) {
		Cursor cursor = database.rawQuery("SELECT AuthorHash FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		String authorHash = null;
		if (cursor.moveToFirst()) {
			authorHash = cursor.getString(cursor.getColumnIndex("AuthorHash"));
		}
		cursor.close();
		return authorHash;
	}

	public synchronized void incrementLikes(int id) {
		// No row matches an unknown Id, so nothing changes and no error is raised.
		database.execSQL("UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?", new String[] { String.valueOf(id) });
	}

	public synchronized void setDeleted(int id, boolean deleted) {
		setFlag("Deleted", id, deleted);
	}

	public synchronized boolean isDeleted(int id) {
		return isFlagSet("Deleted", id);
	}

	public synchronized void setReported(int id, boolean reported) {
		setFlag("Reported", id, reported);
	}

	public synchronized boolean isReported(int id) {
		return isFlagSet("Reported", id);
	}

	public synchronized void setReportIssue(int id, int issue) {
		database.execSQL("UPDATE Photos SET ReportIssue=? WHERE Id=?", new String[] { String.valueOf(issue), String.valueOf(id) });
	}

	public synchronized void setReportSended(int id, boolean reportSended) {
		setFlag("ReportSended", id, reportSended);
	}

	public synchronized boolean isReportSended(int id) {
		return isFlagSet("ReportSended", id);
	}

	public synchronized void setLiked(int id, boolean liked) {
		setFlag("Liked", id, liked);
	}

	public synchronized boolean isLiked(int id) {
		return isFlagSet("Liked", id);
	}

	public synchronized List<UsersContentPhoto> getPendingLikes() {
		// Rows marked Liked=1 whose LikeSended is still 0; a new list is always built.
		return queryPhotos("SELECT * FROM Photos WHERE Liked=? AND LikeSended=?", new String[] { String.valueOf(1), String.valueOf(0) }, null);
	}

	public synchronized void setLikeSended(int id, boolean likeSended) {
		setFlag("LikeSended", id, likeSended);
	}

	public synchronized boolean isLikeSended(int id) {
		return isFlagSet("LikeSended", id);
	}

	public synchronized List<UsersContentPhoto> getPendingReports() {
		// Rows marked Reported=1 whose ReportSended is still 0.
		return queryPhotos("SELECT * FROM Photos WHERE Reported=? AND ReportSended=?", new String[] { String.valueOf(1), String.valueOf(0) }, null);
	}

	public synchronized boolean isRemoved(int id) {
		// True once any Remove row exists for the Id, whatever its Deleted value.
		Cursor cursor = database.rawQuery("SELECT * FROM Remove WHERE Id=?", new String[] { String.valueOf(id) });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * Reads only the value 1 as set. Throws SQLiteException when the Id has no row. Not
	 * synchronized itself; the shown callers are.
	 */
	protected boolean isFlagSet(String fieldName, int id) throws SQLiteException {
		Cursor cursor = database.rawQuery("SELECT " + fieldName + " FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			boolean isSet = cursor.getInt(cursor.getColumnIndex(fieldName)) == 1;
			cursor.close();
			return isSet;
		} else {
			cursor.close();
			throw new SQLiteException("Is " + fieldName + " enabled: Id=" + id + " not found in db");
		}
	}

	/**
	 * fieldName is concatenated into the SQL; the callers pass fixed column names. An unknown Id
	 * updates no row.
	 */
	protected void setFlag(String fieldName, int id, boolean set) throws RuntimeException {
		database.execSQL("UPDATE Photos SET " + fieldName + "=? WHERE Id=?", new String[] { String.valueOf(set ? 1 : 0), String.valueOf(id) });
	}

	/**
	 * Plain INSERT, so a constraint conflict throws SQLException. Uploaded starts at 0, so the row
	 * appears in getPendingUploads until setUploaded marks it.
	 */
	public synchronized void addUpload(PendingUpload pendingUpload) {
		database.execSQL("INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
				new String[] { pendingUpload.getAuthor(), pendingUpload.getName(), String.valueOf(pendingUpload.getCategoryId()), pendingUpload.getLocalPath(),
						String.valueOf(pendingUpload.isAccepted() ? 1 : 0), String.valueOf(0) });
	}

	public synchronized boolean hasUploadName(String name) {
		Cursor cursor = database.rawQuery("SELECT * FROM Upload WHERE Name=?", new String[] { name });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public synchronized boolean hasUploadByNameAndAuthor(String name, String author) {
		Cursor cursor = database.rawQuery("SELECT * FROM Upload WHERE Name=? AND Author=?", new String[] { name, author });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public synchronized void setUploaded(String photoName, boolean uploaded) {
		// Matches by Name alone, so every upload row with that name is updated.
		database.execSQL("UPDATE Upload SET Uploaded=? WHERE Name=?", new String[] { String.valueOf(uploaded ? 1 : 0), photoName });
	}

	public synchronized List<PendingUpload> getPendingUploads() {
		// Returns rows whose Uploaded flag is 0, in table order.
		Cursor cursor = database.rawQuery("SELECT * FROM Upload WHERE Uploaded=?", new String[] { String.valueOf(0) });
		List<PendingUpload> result = new ArrayList<PendingUpload>(cursor.getCount());
		cursor.moveToFirst();
		PendingUpload upload = null;
		for (int i = 0; i < cursor.getCount(); ++i) {
			upload = new PendingUpload(cursor.getString(cursor.getColumnIndex("Author")), cursor.getString(cursor.getColumnIndex("Name")),
					cursor.getInt(cursor.getColumnIndex("CategoryId")), cursor.getString(cursor.getColumnIndex("LocalPath")), cursor.getInt(cursor.getColumnIndex("Accepted")) > 0,
					cursor.getInt(cursor.getColumnIndex("Uploaded")) > 0);
			result.add(upload);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	public synchronized void addRemoval(PendingDelete removal) {
		// Deleted starts at 0, so the entry is listed by getPendingRemovals until setRemoved sets
		// it to 1.
		database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)",
				new String[] { String.valueOf(removal.getId()), removal.getAuthor(), String.valueOf(0) });
	}

	public synchronized void setRemoved(int id, boolean removed) {
		database.execSQL("UPDATE Remove SET Deleted=? WHERE Id=?", new String[] { String.valueOf(removed ? 1 : 0), String.valueOf(id) });
	}

	public synchronized List<PendingDelete> getPendingRemovals() {
		Cursor cursor = database.rawQuery("SELECT * FROM Remove WHERE Deleted=?", new String[] { String.valueOf(0) });
		List<PendingDelete> result = new ArrayList<PendingDelete>(cursor.getCount());
		cursor.moveToFirst();
		PendingDelete removal = null;
		for (int i = 0; i < cursor.getCount(); ++i) {
			removal = new PendingDelete(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Author")),
					cursor.getInt(cursor.getColumnIndex("Deleted")) > 0);
			result.add(removal);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * Runs the statement and logs, rather than rethrows, any SQLException, so the migration
	 * continues.
	 */
	private void execSQLSafely(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.i("execSQLSafely", "Exception: " + e);
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.disableWriteAheadLogging();
	}
}
