-- Schema of the users-content database shipped as src/main/assets/photos.db.
-- UsersContentDatabase creates no tables: it copies this file and compares Global.DBVersion
-- with the first line of src/main/assets/photosVersion (keep the two numbers equal).
-- Rebuild after a change (from the project root):
--   rm -f src/main/assets/photos.db && sqlite3 src/main/assets/photos.db < src/main/assets-src/photos.sql
-- The local flags are NOT NULL DEFAULT 0: savePhotos' INSERT OR REPLACE binds NULL for a new
-- photo's Reported..LikeSended, and REPLACE then stores the default instead.
CREATE TABLE Photos (
	Id INTEGER PRIMARY KEY,
	AuthorHash TEXT,
	Name TEXT,
	CategoryId INTEGER,
	LikesCount INTEGER,
	Important INTEGER,
	PublishDatetime TEXT,
	Blocked INTEGER,
	Deleted INTEGER,
	Reported INTEGER NOT NULL DEFAULT 0,
	ReportIssue INTEGER NOT NULL DEFAULT 0,
	ReportSended INTEGER NOT NULL DEFAULT 0,
	Liked INTEGER NOT NULL DEFAULT 0,
	LikeSended INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE Categories (
	Id INTEGER PRIMARY KEY,
	Name TEXT
);
CREATE TABLE Remove (
	Id INTEGER PRIMARY KEY,
	Author TEXT,
	Deleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE Upload (
	Author TEXT,
	Name TEXT,
	CategoryId INTEGER,
	LocalPath TEXT,
	Accepted INTEGER,
	Uploaded INTEGER
);
CREATE TABLE Global (
	DBVersion INTEGER,
	LastUpdate TEXT,
	LocalAuthor TEXT
);
INSERT INTO Global (DBVersion, LastUpdate, LocalAuthor) VALUES (1, '2000-01-01 00:00:00', NULL);
