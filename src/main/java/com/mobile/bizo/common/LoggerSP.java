package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the last maxEntries log lines in its own SharedPreferences file (so crash reports can
 * include them), oldest entries being overwritten first.
 */
public class LoggerSP {
	protected static final String NEXT_INDEX_KEY = "nextIndex";
	protected static final String ENTRY_KEY_PREFIX = "entry_";

	protected final SharedPreferences preferences;
	protected final int maxEntries;

	public LoggerSP(Context context, String preferencesName, int maxEntries) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.maxEntries = Math.max(1, maxEntries);
	}

	public synchronized void log(String message) {
		int index = preferences.getInt(NEXT_INDEX_KEY, 0);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		preferences.edit()
				.putString(String.format(Locale.US, "%s%03d", ENTRY_KEY_PREFIX, index % maxEntries), time + " " + message)
				.putInt(NEXT_INDEX_KEY, (index + 1) % maxEntries)
				.apply();
	}

	public void log(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		log(writer.toString());
	}
}
