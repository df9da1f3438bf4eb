/*
 * Tag with a key and a display text. The text comes from per-language strings or, failing that,
 * from a string resource, and the two public constructors fill one or the other through a private
 * constructor.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

public class TagItem {

  private String key;
  private Integer textResId;
  private Map<String, String> localizedTexts;

  public TagItem(String key, Integer textResId) {
    this(key, textResId, new HashMap<String, String>());
  }

  public TagItem(String key, Map<String, String> localizedTexts) {
    this(key, null, localizedTexts);
  }

  public void setLocalizedTexts(Map<String, String> localizedTexts) {
    this.localizedTexts = localizedTexts;
  }

  public Map<String, String> getLocalizedTexts() {
    return localizedTexts;
  }

  private TagItem(String key, Integer textResId, Map<String, String> localizedTexts) {
    this.key = key;
    this.textResId = textResId;
    this.localizedTexts = localizedTexts;
  }

  /**
   * Tries the current language, then the empty-string key, then textResId. It returns null when
   * the map is null or has neither key and no resource id was given.
   */
  public String getText(Context context) {
    String result = null;
    
    if (localizedTexts != null) {
      result = localizedTexts.get(LocaleHelper.getCurrentLanguage());
      if (result == null) {
        result = localizedTexts.get("");
      }
    }

    if (result == null && textResId != null) {
      result = context.getString(textResId);
    }

    return result;
  }

  public String getKey() {
    return key;
  }

  public Integer getTextResId() {
    return textResId;
  }
}
