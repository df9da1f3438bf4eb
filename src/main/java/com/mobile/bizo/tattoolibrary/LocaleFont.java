/*
 * Applies a typeface to a TextView only when the device's default locale matches one of a set of
 * keys, all lowercased on construction. A key can be a bare language code or a language code
 * followed directly by a country code.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleFont {
    private Set<String> languages;

    private Typeface typeface;

    /**
     * Loads the typeface from the app's assets at the given path.
     */
    public LocaleFont(Context ctx, String fontPath, String[] languages) {
        this(Typeface.createFromAsset(ctx.getAssets(), fontPath), languages);
    }

    public LocaleFont(Typeface typeface, String[] languages) {
        this.typeface = typeface;
        this.languages = new HashSet<String>();
        for (String l : Arrays.asList(languages)) {
            this.languages.add(l.toLowerCase(Locale.US));
        }
    }

    /**
     * @return Whether current locale is supported by this font and thus was the
     * font applied.
     */
    public boolean applyIfMatches(TextView tv) {
        // With a default locale of language "pt" and country "BR", this matches the key "pt" or
        // "ptbr". Keys and locale parts are lowercased with Locale.US, so the match ignores case
        // whatever the device locale is. On no match, the view keeps its typeface and false is
        // returned.
        if (languages.contains(getLanguageCode()) || languages.contains(getLocaleKey())) {
            tv.setTypeface(typeface);
            return true;
        } else {
            return false;
        }
    }

    protected String getLanguageCode() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    /**
     * Language and country are joined with no separator, and lowercase "en" plus "us" gives
     * "enus".
     */
    protected String getLocaleKey() {
        String lang = getLanguageCode();
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        return lang + country;
    }
}
