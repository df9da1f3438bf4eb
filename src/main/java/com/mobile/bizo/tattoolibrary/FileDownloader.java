package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper class that downloads files from server
 * 
 *
 */
public class FileDownloader {
	/**
	 * Downloads file from server
	 * 
	 * @param context - application context
	 * @param uri - file URI
	 * @param targetFile - save destination. Should point to folder to use filename from URI or filename.suffix otherwise
	 * @return downloaded file
	 * @throws java.io.IOException in case of error
	 */
	public static File download(Context context, Uri uri, File targetFile) throws java.io.IOException {
		return download(context, uri, targetFile, null);
	}
	
	/**
	 * Downloads file from server
	 * 
	 * @param context - application context
	 * @param uri - file URI
	 * @param targetFile - save destination. Should point to folder to use filename from URI or filename.suffix otherwise
	 * @param canceller - allows to cancel download progress
	 * @return downloaded file
	 * @throws java.io.IOException in case of error
	 */
    public static File download(Context context, Uri uri, File targetFile, DownloadCanceller canceller) throws java.io.IOException {
        File realFile;
        // A directory target takes its filename from the URI's last path segment. Any other target
        // is used as given and overwritten.
        if (targetFile.isDirectory()) {
            realFile = new File(targetFile, uri.getLastPathSegment());
        } else {
            realFile = targetFile;
        }

        InputStream is = null;
        OutputStream os = null;
        boolean completed = false;
        
        try {
        	URL srcUrl = new URL(uri.toString());
        	URLConnection connection = srcUrl.openConnection();
        	// The connect and read timeouts are 5 seconds each.
        	connection.setConnectTimeout(5000);
        	connection.setReadTimeout(5000);
        	connection.connect();

        	// download the file
        	is = new BufferedInputStream(connection.getInputStream());
        	os = new FileOutputStream(realFile);
        	// Data is copied in chunks of up to 10 KB.
        	byte data[] = new byte[10 * 1024];
        	// This is an int byte count, checked by the canceller after every chunk.
        	int total = 0;
        	int count;
        	while ((count = is.read(data)) != -1) {
        		total += count;
        		os.write(data, 0, count);
        		if (canceller != null) {
        			// The canceller gets the targetFile as passed, not the resolved file, along
        			// with the running total. Returning true throws, and the partial file is
        			// deleted.
        			if (canceller.cancel(uri, targetFile, total)) {
        				throw new IOException("Downloading cancelled");
        			}
        		}
        	}

        	// flush the output stream
        	os.flush();
        	// This is set only once every byte has been written and flushed. Any earlier exception
        	// leaves it false, so the file is deleted.
        	completed = true;
        } finally {
        	// Errors on close are ignored and do not change the completed flag.
        	if (is != null) {
        		try {
        			is.close();
        		} catch (Throwable e) {
        			// doesn't matter
        		}
        	}
        	if (os != null) {
        		try {
        			os.close();
        		} catch (Throwable e) {
        			// doesn't matter
        		}
        	}
        	
        	// if downloading didn't complete fully, delete downloaded fragment
        	if (!completed) {
        		realFile.delete();
        	}
        }

        return realFile;
    }
    
    /**
     * Allows to cancel download from outside of the downloader
     *
     */
    public interface DownloadCanceller {
    	/**
    	 * Called after each chunk is written; return true to abort the download.
    	 */
    	public boolean cancel(Uri uri, File targetFile, int downloadedSize);
    }
}
