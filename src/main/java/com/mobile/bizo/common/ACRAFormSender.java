/*
 * ACRA report sender that turns the crash report into JSON and POSTs it in a single request. Every
 * failure is raised as a ReportSenderException, the one checked exception that send may throw.
 * ACRA creates the sender through the nested Factory.
 */
package com.mobile.bizo.common;

import android.content.Context;

import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a crash report as JSON to the report form address, AppLibraryApp.getACRAFormUri().
 */
public class ACRAFormSender implements ReportSender {

	@Override
	public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
		HttpURLConnection connection = null;
		try {
			byte[] body = errorContent.toJSON().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(AppLibraryApp.getACRAFormUri()).openConnection();
			// Five-second limits on connecting and reading stop a dead server from blocking the
			// send without end.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, for example 404 or 500, counts as a failed send.
			if (code < 200 || code >= 300) {
				throw new ReportSenderException("Report form answered " + code);
			}
		} catch (ReportSenderException e) {
			// Rethrown as is, so the generic catch below does not wrap the status message.
			throw e;
		} catch (Exception e) {
			throw new ReportSenderException("Sending the report failed", e);
		} finally {
			if (connection != null) {
				// Disconnect runs on success and on failure alike, once a connection was opened.
				connection.disconnect();
			}
		}
	}

	/**
	 * ACRA builds this factory from its configuration; each call returns a new sender, which holds
	 * no state.
	 */
	public static class Factory implements ReportSenderFactory {
		@Override
		public ReportSender create(Context context, CoreConfiguration config) {
			return new ACRAFormSender();
		}
	}
}
