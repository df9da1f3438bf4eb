package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * The language code of the default locale, e.g. "en".
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
