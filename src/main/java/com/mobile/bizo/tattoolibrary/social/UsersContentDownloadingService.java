/*
 * Runs as a background worker that syncs a local store of user-shared photos with a remote server
 * using plain HTTP. startWork runs its steps on a new thread in a fixed order: pending uploads,
 * likes and deletions are sent first. Then, if any upload succeeded or the helper asks for a
 * download, and no download is already marked in progress, it fetches the server time, the
 * categories and pages of photos changed since the stored datetime. Reports are sent last. Every
 * request names a script under the base URL and carries an "h" parameter, a salted MD5 of its key
 * values. Static helpers build media URLs and fetch author data for callers outside the worker.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

    /**
     * Fallback for optInt on the optional "deleted" and "me" flags; since 0 > 0 is false, a
     * missing key reads as false.
     */
    public static final int DEFAULT_INT_VALUE = 0;

    private static final String ENCODING_UTF8 = "UTF-8";

    /**
     * Keys of each photo object in the getPhotosPart.py response; category parsing also reads its
     * id through PHOTO_ID_KEY.
     */
    private static final String PHOTO_ID_KEY = "id";
    private static final String PHOTO_AUTHOR_HASH_KEY = "authorHash";
    private static final String PHOTO_NAME_KEY = "name";
    private static final String PHOTO_CATEGORY_ID_KEY = "categoryId";
    private static final String PHOTO_LIKES_COUNT_KEY = "likesCount";
    private static final String PHOTO_PUBLISH_DATETIME_KEY = "publishDatetime";
    private static final String PHOTO_IMPORTANT_KEY = "important";
    private static final String PHOTO_BLOCKED_KEY = "blocked";
    private static final String PHOTO_DELETED_KEY = "deleted";

    private static final String AUTHOR_ID_KEY = "id";
    private static final String AUTHOR_NAME_KEY = "name";
    private static final String AUTHOR_RANK_KEY = "rank";

    private static final String CATEGORY_NAME_KEY = "name";

    /**
     * Keys read from the author objects returned by getAuthorRanks.py and getAuthor.py, together
     * with AUTHOR_NAME_KEY and AUTHOR_RANK_KEY above.
     */
    private static final String AUTHOR_PHOTO_URI_KEY = "photoUri";
    private static final String AUTHOR_ALL_LIKES_COUNT_KEY = "allLikesCount";
    private static final String AUTHOR_AUTHOR_HASH_KEY = "authorHash";
    private static final String AUTHOR_ME_KEY = "me";

    /**
     * Quality on Bitmap.compress's 0–100 scale, used when re-encoding uploads as JPEG.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * Target pixel area for uploads; loadCompressedImage picks a power-of-two sample size from it,
     * so it is a rough target, not a hard cap.
     */
    private static final int MAX_IMAGE_PIXELS = 960 * 960;

    /**
     * Photos requested per getPhotosPart.py call; a page shorter than this ends the paging loop in
     * startWork.
     */
    private static final int PAGE_SIZE = 2000;

    public UsersContentDownloadingService(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
        // Gives the base class the Parcelable creator for UsersContentHelper, the helper type this
        // worker expects.
        return UsersContentHelper.CREATOR;
    }

    // Build thumbnail, photo and category icon URLs
    public static String buildThumbUrl(TattooLibraryApp app, int id) {
        // Signs only the id. For id 42 the result is "<base>/thumb.py?id=42&h=" followed by
        // hashId(42), so the hash is the same for every URL built for that id.
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "thumb.py",
                String.valueOf(id), hashId(id));
    }

    public static String buildPhotoUrl(TattooLibraryApp app, int id) {
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "photo.py",
                String.valueOf(id), hashId(id));
    }

    public static String buildCategoryIconUrl(TattooLibraryApp app, int id) {
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "categoryIcon.py",
                String.valueOf(id), hashId(id));
    }

    /**
     * Instance form of getBaseUrl; it needs the application context to be a TattooLibraryApp,
     * otherwise the cast throws ClassCastException.
     */
    protected String getServerUrl() {
        return getBaseUrl((TattooLibraryApp) getApplicationContext());
    }

    private static String datetimeHash(String datetime) {
        return hashWithSalt(datetime);
    }

    private static String hashId(int id) {
        return hashWithSalt(String.valueOf(id));
    }

    /**
     * The values are joined with no separator, so ("ab", "c") and ("a", "bc") give the same hash.
     */
    private static String hashPair(String value1, String value2) {
        return hashWithSalt(value1 + value2);
    }

    private static String hashTriple(String value1, String value2, String value3) {
        return hashWithSalt(value1 + value2 + value3);
    }

    /**
     * Every "h" request parameter comes from here: the value is placed between two fixed strings
     * and the MD5 of the whole is returned.
     */
    private static String hashWithSalt(String value) {
        // MD5 of the value wrapped in a fixed salt
        return HashHelper.calculateMD5("HASH_SALT_PREFIX_PLACEHOLDER" + value + "HASH_SALT_SUFFIX_PLACEHOLDER");
    }

    protected static String getBaseUrl(TattooLibraryApp app) {
        return app.getUsersContentServerUrl();
    }

    protected UsersContentStore getPhotoStore() {
        return ((TattooLibraryApp) getApplicationContext()).getUsersContentStore();
    }

    /**
     * Reads the whole response body as text, one line at a time, using the platform default
     * charset. Connect and read each time out after 5000 ms and throw an IOException.
     */
    protected static String fetchUrlContent(String urlAddress) throws IOException {
        StringBuffer result = new StringBuffer();
        BufferedReader reader = null;
        try {
            URL url = new URL(urlAddress);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // Puts "\n" only between lines, so a trailing line break is dropped; a body of "ok"
            // plus a newline returns exactly "ok", which the "ok" checks depend on.
            boolean gotFirstLine = false;
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                if (gotFirstLine) {
                    result.append("\n");
                } else {
                    gotFirstLine = true;
                }
                result.append(inputLine);
            }
        } finally {
            try {
                // If the connection failed, reader is still null; the exception from close is
                // swallowed here, so the original IOException is what reaches the caller.
                reader.close();
            } catch (Exception ignore) {
            }
        }
        return result.toString();
    }

    /**
     * The returned text is later stored as the next modifyDatetime. It is fetched before any data
     * is read, so changes made on the server while a download runs are fetched again next time.
     */
    protected String fetchCurrentDatetime() throws RuntimeException {
        try {
            String url = String.format(Locale.US, "%s/%s", getServerUrl(),
                    "currentDatetime.py");
            return fetchUrlContent(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while getting current datetime from server", e);
        }
    }

    protected List<UsersContentCategory> fetchCategories(String modifyDatetime) throws RuntimeException {
        try {
            // The query carries the URL-encoded datetime, but the hash is computed over the raw
            // value.
            String encodedModifyDatetime = URLEncoder.encode(modifyDatetime, ENCODING_UTF8);
            String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", getServerUrl(),
                    "getCategories.py", encodedModifyDatetime,
                    datetimeHash(modifyDatetime));
            Log.i("UsersContentDownloadingService", "url=" + url);
            String jsonStr = fetchUrlContent(url);
            Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);
            // The body must be a JSON array of objects with "id" and "name"; a missing key or a
            // non-array body throws JSONException, which is wrapped below.
            JSONArray categoriesJa = new JSONArray(jsonStr);
            List<UsersContentCategory> categories = new ArrayList<UsersContentCategory>(categoriesJa.length());
            for (int i = 0; i < categoriesJa.length(); i++) {
                JSONObject categoryJo = categoriesJa.getJSONObject(i);
                int id = categoryJo.getInt(PHOTO_ID_KEY);
                String name = categoryJo.getString(CATEGORY_NAME_KEY);
                UsersContentCategory category = new UsersContentCategory(id, name);
                categories.add(category);
            }
            return categories;

        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining categories info from server", e);
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing categories info", e);
        }
    }

    /**
     * A failure to read the list aborts the method. After that each photo is handled on its own:
     * setPhotoReported is called only on an "ok" reply, and any other outcome is logged and the
     * loop moves on.
     */
    protected void reportPhotos() throws RuntimeException {
        UsersContentStore photoStore = getPhotoStore();

        List<UsersContentPhoto> photos;
        try {
            photos = photoStore.getPhotosToReport();
        } catch (Throwable t) {
            throw new RuntimeException("Error while obtaining photos to report", t);
        }
        for (UsersContentPhoto photo : photos) {
            int id = photo.getId();
            try {
                // The issue code is formatted with %d, so getReportIssue supplies an integer. Only
                // the id is signed, not the issue.
                String url = String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", getServerUrl(), "report.py",
                        String.valueOf(id), photo.getReportIssue(), hashId(id));
                String res = fetchUrlContent(url);
                // Matches "ok" in any case. Any other body, including an empty one, becomes an
                // exception that the catch below logs, so one rejected photo does not stop the
                // rest.
                if ("ok".equalsIgnoreCase(res)) {
                    photoStore.setPhotoReported(id, true);
                } else {
                    throw new RuntimeException("Error while reporting photo, server returned: " + res);
                }
            } catch (Throwable t) {
                Log.e("UsersContentDownloadingService", "Error while reporting photo", t);
            }
        }
    }

    /**
     * Uses the same pattern as reportPhotos: setPhotoLiked is called only after the server answers
     * "ok" for that id.
     */
    protected void likePhotos() throws RuntimeException {
        UsersContentStore photoStore = getPhotoStore();

        List<UsersContentPhoto> photos;
        try {
            photos = photoStore.getPhotosToLike();
        } catch (Throwable t) {
            throw new RuntimeException("Error while obtaining photos to like", t);
        }
        for (UsersContentPhoto photo : photos) {
            int id = photo.getId();
            try {
                String url = String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(), "like.py",
                        String.valueOf(id), hashId(id));
                String res = fetchUrlContent(url);
                if ("ok".equalsIgnoreCase(res)) {
                    photoStore.setPhotoLiked(id, true);
                } else {
                    throw new RuntimeException("Error while liking photos, server returned: " + res);
                }
            } catch (Throwable t) {
                Log.e("UsersContentDownloadingService", "Error while liking photo", t);
            }
        }
    }

    /**
     * The author hash goes into the query without URL encoding and is not part of "h", which
     * covers the id only. setPhotoDeleted is called only on "ok".
     */
    protected void deletePhotos() throws RuntimeException {
        UsersContentStore photoStore = getPhotoStore();

        List<PendingDelete> photos;
        try {
            photos = photoStore.getPendingRemovals();
        } catch (Throwable t) {
            throw new RuntimeException("Error while obtaining photos to delete", t);
        }
        for (PendingDelete photo : photos) {
            int id = photo.getId();
            try {
                String url = String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", getServerUrl(), "delete.py",
                        String.valueOf(id), photo.getAuthorHash(), hashId(id));
                String res = fetchUrlContent(url);
                if ("ok".equalsIgnoreCase(res)) {
                    photoStore.setPhotoDeleted(id, true);
                } else {
                    throw new RuntimeException("Error while deleting photos, server returned: " + res);
                }
            } catch (Throwable t) {
                Log.e("UsersContentDownloadingService", "Error while deleting photo", t);
            }
        }
    }

    /**
     * Returns how many photos the server accepted; startWork uses a count above zero to force a
     * download, so the new photos show up locally.
     */
    protected int uploadPhotos() throws RuntimeException {
        UsersContentStore photoStore = getPhotoStore();

        List<PendingUpload> photos;
        try {
            photos = photoStore.getPhotosToUpload();
        } catch (Throwable t) {
            throw new RuntimeException("Error while obtaining photos to upload", t);
        }
        int res = 0;
        for (PendingUpload photo : photos) {
            DataOutputStream dos = null;
            BufferedReader reader = null;

            HttpURLConnection connection = null;
            try {
                // Load the image and build the upload url
                byte[] photoData = loadCompressedImage(Uri.parse(photo.getImageUri()));

                String authorHash = photo.getAuthorHash();
                String name = photo.getName();
                // The signature covers the raw author hash and name. The name is URL-encoded for
                // the query; the author hash is inserted as is.
                String hash = hashPair(authorHash, name);
                String encodedTattooName = URLEncoder.encode(name, ENCODING_UTF8);

                // The accepted flag is sent as 1 or 0.
                String urlAddress = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s", getServerUrl(), "addPhoto.py",
                        authorHash, encodedTattooName, photo.getCategoryId(), photo.isAccepted() ? 1 : 0, hash);

                // Create and configure the connection
                URL url = new URL(urlAddress);
                connection = (HttpURLConnection) url.openConnection();
                // The POST body is the raw JPEG bytes with no multipart wrapping; the metadata
                // travels in the query string.
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Write the data to the opened connection
                try {
                    dos = new DataOutputStream(connection.getOutputStream());
                    dos.write(photoData);
                    dos.flush();
                } finally {
                    try {
                        // The body must be closed before the response is read. If getOutputStream
                        // threw, dos is null and the exception from close is swallowed.
                        dos.close();
                    } catch (Exception ignore) {
                    }
                }

                // Read response
                StringBuilder sb = new StringBuilder();
                try {
                    // HttpURLConnection.getInputStream throws for HTTP error statuses, so such a
                    // reply ends in the catch below and the photo is not marked uploaded.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    boolean gotFirstLine = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (gotFirstLine) {
                            sb.append("\n");
                        } else {
                            gotFirstLine = true;
                        }
                        sb.append(line);
                    }

                } finally {
                    try {
                        reader.close();
                    } catch (Exception ignore) {
                    }
                }

                String response = sb.toString();
                Log.i("test", "response=" + response);
                if ("ok".equalsIgnoreCase(response)) {
                    // The photo is marked by its name, the only identifier this method passes to
                    // the store.
                    photoStore.setPhotoUploaded(name, true);
                    res++;
                } else {
                    throw new RuntimeException("Error while uploading photo, server returned: " + response);
                }
            } catch (Throwable t) {
                Log.e("UsersContentDownloadingService", "Error while uploading photo", t);
            } finally {
                try {
                    // If the failure came before openConnection, connection is null and the
                    // exception from disconnect is ignored.
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        return res;
    }

    /**
     * Returns one page of photos changed since modifyDatetime: start is the offset already
     * fetched, size the page length. Only the datetime is signed, not start or size.
     */
    protected List<UsersContentPhoto> fetchPhotosPart(String modifyDatetime, int start, int size) throws RuntimeException {
        try {
            String encodedModifyDatetime = URLEncoder.encode(modifyDatetime, ENCODING_UTF8);
            String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&start=%d&size=%d&h=%s", getServerUrl(),
                    "getPhotosPart.py", encodedModifyDatetime,
                    start, size, datetimeHash(modifyDatetime));
            Log.i("UsersContentDownloadingService", "url=" + url);
            String jsonStr = fetchUrlContent(url);

            JSONArray photosJa = new JSONArray(jsonStr);
            List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>(photosJa.length());
            for (int i = 0; i < photosJa.length(); i++) {
                JSONObject photoJo = photosJa.getJSONObject(i);
                int id = photoJo.getInt(PHOTO_ID_KEY);
                String authorHash = photoJo.getString(PHOTO_AUTHOR_HASH_KEY);
                String name = photoJo.getString(PHOTO_NAME_KEY);
                int categoryId = photoJo.getInt(PHOTO_CATEGORY_ID_KEY);
                int likesCount = photoJo.getInt(PHOTO_LIKES_COUNT_KEY);
                // The server sends flags as integers; any value above 0 counts as true. "deleted"
                // is optional and treated as false when absent.
                boolean important = photoJo.getInt(PHOTO_IMPORTANT_KEY) > 0;
                String publishDatetime = photoJo.getString(PHOTO_PUBLISH_DATETIME_KEY);
                boolean blocked = photoJo.getInt(PHOTO_BLOCKED_KEY) > 0;
                boolean deleted = photoJo.optInt(PHOTO_DELETED_KEY, DEFAULT_INT_VALUE) > 0;

                UsersContentPhoto photo = new UsersContentPhoto(id, authorHash, name, categoryId, likesCount,
                    important, publishDatetime, blocked, deleted);
                photos.add(photo);
            }
            return photos;

        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining photos info from server", e);
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing photos info", e);
        }
    }

    /**
     * Static and synchronous, so it runs the network call on the caller's thread, which on Android
     * must not be the main thread. The hash covers the three raw values joined; the query carries
     * their encoded forms. Only IOException and JSONException are wrapped.
     */
    public static ArrayList<UsersContentAuthor> fetchAuthorRanks(TattooLibraryApp app, String authorUri, String authorName, String authorPhotoUri) {
      try {
          String hash = hashTriple(authorUri, authorName, authorPhotoUri);
          String encodedAuthorUri = URLEncoder.encode(authorUri, ENCODING_UTF8);
          String encodedAuthorName = URLEncoder.encode(authorName, ENCODING_UTF8);
          String encodedAuthorPhotoUri = URLEncoder.encode(authorPhotoUri, ENCODING_UTF8);

          String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", getBaseUrl(app), "getAuthorRanks.py",
              encodedAuthorUri, encodedAuthorName, encodedAuthorPhotoUri, hash);
          Log.i("UsersContentDownloadingService", "url=" + url);
          String jsonStr = fetchUrlContent(url);
          Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

          JSONArray authorsJa = new JSONArray(jsonStr);
          ArrayList<UsersContentAuthor> authors = new ArrayList<UsersContentAuthor>(authorsJa.length());
          for (int i = 0; i < authorsJa.length(); i++) {
              JSONObject authorJo = authorsJa.getJSONObject(i);
              int rank = authorJo.getInt(AUTHOR_RANK_KEY);
              String name = authorJo.getString(AUTHOR_NAME_KEY);
              String photoUri = authorJo.getString(AUTHOR_PHOTO_URI_KEY);
              int allLikesCount = authorJo.getInt(AUTHOR_ALL_LIKES_COUNT_KEY);
              String authorHash = authorJo.getString(AUTHOR_AUTHOR_HASH_KEY);
              // "me" is optional; when it is missing the author is treated as not being the
              // current user.
              boolean me = authorJo.optInt(AUTHOR_ME_KEY, DEFAULT_INT_VALUE) > 0;
              authors.add(new UsersContentAuthor(rank, name, photoUri, allLikesCount, authorHash, me));
          }
          return authors;

      } catch (IOException e) {
          throw new RuntimeException("Error while obtaining ranking from server", e);
      } catch (JSONException e) {
          throw new RuntimeException("Error while parsing ranking info", e);
      }
    }

    /**
     * Returns null when the server sends an empty array and uses only the first element otherwise.
     * Rank is set to -1 and me to false because this response carries neither.
     */
    public static UsersContentAuthor fetchAuthor(TattooLibraryApp app, String authorHash) {
      try {
          String url = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", getBaseUrl(app), "getAuthor.py",
              authorHash, hashAuthorHash(authorHash));
          Log.i("UsersContentDownloadingService", "url=" + url);
          String jsonStr = fetchUrlContent(url);
          Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

          JSONArray authorsJa = new JSONArray(jsonStr);

          if (authorsJa.length() > 0) {
              JSONObject authorJo = authorsJa.getJSONObject(0);
              String name = authorJo.getString(AUTHOR_NAME_KEY);
              String photoUri = authorJo.getString(AUTHOR_PHOTO_URI_KEY);
              int allLikesCount = authorJo.getInt(AUTHOR_ALL_LIKES_COUNT_KEY);
              String authorHashRes = authorJo.getString(AUTHOR_AUTHOR_HASH_KEY);
              return new UsersContentAuthor(-1, name, photoUri, allLikesCount, authorHashRes, false);
          } else {
              return null;
          }
      } catch (IOException e) {
          throw new RuntimeException("Error while obtaining author from server", e);
      } catch (JSONException e) {
          throw new RuntimeException("Error while parsing author info", e);
      }
    }

    private static String hashAuthorHash(String authorHash) {
        return hashWithSalt(authorHash);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes at a
     * power-of-two sample size, and the result is re-encoded as JPEG whatever the source format.
     */
    protected byte[] loadCompressedImage(Uri uri) throws IOException {
        Bitmap bitmap = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        Context app = getApplicationContext();
        try {
            ContentResolver cr = app.getContentResolver();
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            is = cr.openInputStream(uri);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are kept, so the stream is closed and reopened for the real decode.
            BitmapFactory.decodeStream(is, null, o);
            try {
                is.close();
            } catch (Throwable t) {
                // Ignore
            }

            // BitmapFactory leaves non-positive dimensions when the data is not a decodable image.
            if (o.outWidth <= 0 || o.outHeight <= 0) {
                throw new RuntimeException("Bitmap decoding has failed");
            }

            // Calculate sample size
            long pixels = o.outWidth * o.outHeight;

            // Sample size is 2 to the power floor(log2(sqrt(pixels / MAX))), at least 1. For
            // 3000x2000: 6,000,000 / 921,600 ≈ 6.51, sqrt ≈ 2.55, log2 ≈ 1.35, floor 1, so size 2
            // and a 1500x1000 decode. Images under the target get 1, so the output ends up roughly
            // between one and four times the target area.
            int sampleSize = (int) Math.max(1, Math.pow(2, Math.floor(Util.log2(Math.sqrt((double) pixels / (double) MAX_IMAGE_PIXELS)))));
            o.inJustDecodeBounds = false;
            o.inSampleSize = sampleSize;

            // Decode the image with inSampleSize set
            is = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, o);

            if (bitmap == null) {
                throw new RuntimeException("Bitmap decoding has failed");
            }

            // Write decoded bitmap to byte array
            bos = new ByteArrayOutputStream();
            // Recycling in the finally block is only done after the JPEG bytes are copied out by
            // toByteArray.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);

            return bos.toByteArray();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ignored) {
                }
            }
            if (bitmap != null) {
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Returns the future at once and does the work on a plain new thread. The only failure result
     * is set when no helper is found; the thread sets success once reporting and the finish
     * notification are done.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public ListenableFuture<ListenableWorker.Result> startWork() {
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        final Application app = (Application) getApplicationContext();

        final ContentHelper helper = getContentHelper(extras);
        if (helper == null) {
            Log.e("UsersContentDownloadingService", "No ContentHelper in job's extras, aborting");
            future.set(new Result.Failure());
            return future;
        }

        // The config's download-in-progress flag is checked and set before a download and cleared
        // in a finally block, so overlapping runs skip the download step.
        final ConfigDataManager config = helper.getDataManager(app);

        new Thread(new Runnable() {

            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                // Becomes true only when the whole download succeeds, and is passed to
                // notifyDownloadFinished.
                boolean updated = false;

                // Upload user's photos
                int uploads = 0;
                try {
                    // Uploads run first, so photos accepted in this run are included in the
                    // download that follows.
                    uploads = uploadPhotos();
                } catch (Throwable t) {
                    Log.e("UsersContentDownloadingService", "Error while uploading photos", t);
                }

                // Like photos
                try {
                    likePhotos();
                } catch (Throwable t) {
                    Log.e("UsersContentDownloadingService", "Error while liking photos", t);
                }

                // Delete photos
                try {
                    deletePhotos();
                } catch (Throwable t) {
                    Log.e("UsersContentDownloadingService", "Error while deleting photos", t);
                }

                // Update photos from the server (only in download mode or if some photos has been uploaded)
                if ((uploads > 0 || helper.shouldDownload(app))
                        && !config.isDownloadInProgress()) {
                    // The download runs when at least one upload succeeded or the helper asks for
                    // it, and only if no download is already marked in progress.
                    config.setDownloadInProgress(true);
                    String currentDatetime = null;
                    try {
                        // Get current datetime from server
                        currentDatetime = fetchCurrentDatetime();

                        // Get last update datetime
                        UsersContentStore photoStore = getPhotoStore();
                        // The stored datetime from the last full success bounds the categories and
                        // photos requested; the server time fetched just above becomes the new
                        // value only at the end.
                        String modifyDatetime = photoStore.getModifyDatetime();

                        // Update categories
                        List<UsersContentCategory> categories = fetchCategories(modifyDatetime);
                        photoStore.updateCategories(categories);

                        // Page photos into parts
                        int updatedPhotosCount = 0;
                        // The offset grows by each page's size. For 4500 changed photos the pages
                        // are 2000, 2000 and 500, and the short page stops the loop; for exactly
                        // 4000 a third request returns 0 and stops it.
                        while (true) {
                            List<UsersContentPhoto> photos = fetchPhotosPart(modifyDatetime, updatedPhotosCount, PAGE_SIZE);
                            photoStore.updatePhotos(photos);
                            updatedPhotosCount += photos.size();

                            if (photos.size() < PAGE_SIZE) {
                                break;
                            }
                        }

                        // Update photos store's last update datetime
                        photoStore.setModifyDatetime(currentDatetime);

                        updated = true;
                        Log.i("UsersContentDownloadingService", "Updated photos count: " + updatedPhotosCount + ", updated categories count: "
                                + categories.size());
                    } catch (Throwable t) {
                        Log.e("UsersContentDownloadingService", "Error while updating photos/categories", t);
                    } finally {
                        config.setDownloadInProgress(false);
                    }
                }

                // Report photos
                try {
                    // Reports are sent after the download step, whether or not a download
                    // happened.
                    reportPhotos();
                } catch (Throwable t) {
                    Log.e("UsersContentDownloadingService", "Error while reporting photos", t);
                }

                // Tells the helper whether new data was stored; this call sits outside any try,
                // unlike the steps before it.
                helper.notifyDownloadFinished(getApplicationContext(), updated);

                future.set(ListenableWorker.Result.success());
            }
        }).start();

        return future;
    }
}
