/*
 * Describes one category, built either from packaged resources (a title id and an icon id) or from
 * a file path with per-language titles. It also holds its list of ThumbnailLoader items and its
 * enabled, link and index values. Both public constructors go through one private constructor,
 * which starts with an empty item list and enabled set to false.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryItem {

  private String key;
  private Integer titleResId;
  /**
   * Maps a language code to a title. It may be set to null through setLocalizedTexts, and
   * getLocalizedTitle allows for that.
   */
  private Map<String, String> localizedTexts = new HashMap<String, String>();
  private Integer iconResId;
  private String filePath;
  /**
   * Last-resort image resource for loadBitmap. It stays 0 unless setFallbackResId is called.
   */
  private int fallbackResId;
  private List<ThumbnailLoader> items;
  private boolean enabled;
  private String link;
  private int index;

  public CategoryItem(String key, int titleResId, int iconResId) {
    this(key, Integer.valueOf(titleResId), Integer.valueOf(iconResId), null, new HashMap<String, String>());
  }

  /**
   * File-based items have null resource ids, so getTitleResId and getIconResId must not be called
   * on them, because unboxing null throws NullPointerException.
   */
  public CategoryItem(String key, String filePath, Map<String, String> localizedTexts) {
    this(key, null, null, filePath, localizedTexts);
  }
  
  private CategoryItem(String key, Integer titleResId, Integer iconResId, String filePath, Map<String, String> localizedTexts) {
    this.key = key;
    this.titleResId = titleResId;
    this.iconResId = iconResId;
    this.filePath = filePath;
    this.localizedTexts = localizedTexts;
    
    items = new ArrayList<ThumbnailLoader>();
    enabled = false;
  }
  
  public void setFallbackResId(int fallbackResId) {
    this.fallbackResId = fallbackResId;
  }
  
  public void setIndex(int index) {
    this.index = index;
  }
  
  public Map<String, String> getLocalizedTexts() {
    return localizedTexts;
  }
  
  public void setLocalizedTexts(Map<String, String> localizedTexts) {
    this.localizedTexts = localizedTexts;
  }
  
  public String getLink() {
    return link;
  }
  
  public void setLink(String link) {
    this.link = link;
  }
  
  public String getKey() {
    return key;
  }

  public int getTitleResId() {
    return titleResId;
  }
  
  public int getIndex() {
    return index;
  }
  
  public int getIconResId() {
    return iconResId;
  }
  
  /**
   * Tries three sources in order, moving on while the result is null: the image file, then the
   * icon resource if one was given, then the fallback resource.
   */
  public Bitmap loadBitmap(Context context) {
    Bitmap result = BitmapFactory.decodeFile(filePath);
    if(result == null && iconResId != null) {
      result = BitmapFactory.decodeResource(context.getResources(), iconResId);
    }
    if(result == null) {
      result = BitmapFactory.decodeResource(context.getResources(), fallbackResId);
    }
    return result;
  }

  /**
   * Tries the current language first, then the entry under the empty-string key, and only then the
   * title resource. It returns null when none of them yields a text. For example, with texts {de:
   * Blumen} and current language en, the empty key and then the resource id are tried.
   */
  public String getLocalizedTitle(Context context) {
    String result = null;

    if (localizedTexts != null) {
      result = localizedTexts.get(LocaleHelper.getCurrentLanguage());
      if (result == null) {
        result = localizedTexts.get("");
      }
    }

    if (result == null && titleResId != null) {
      result = context.getString(titleResId);
    }

    return result;
  }

  public String getFilePath() {
    return filePath;
  }

  public List<ThumbnailLoader> getItems() {
    return items;
  }
  
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
  
  public void addItems(ThumbnailLoader ... items) {
    // Appends in argument order and keeps duplicates.
    for (ThumbnailLoader t : items)
      this.items.add(t);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
