/*
 * Adapts the generic content helper to extra tattoos, supplying the data-manager factory, the data
 * listener, the worker class and a helper name. Its loaders read the stored rows from the
 * ConfigDataManager, each row a string map, and turn them into tattoo sources grouped by category,
 * tag items or category items, skipping rows that lack required keys. Translated labels come from
 * keys sharing a prefix, gathered by extractPrefixed. The helper counts as enabled only when the
 * base class says so and downloads are enabled in settings. It is Parcelable, and the download
 * worker exposes its CREATOR.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraTattoosContentHelper extends ContentHelper implements Parcelable
{
	// Keys and values of the content data

    public static final String KEY_NAME = "name";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_ACCESS = "access";

    private static final String KEY_COLOR = "color";

    private static final String KEY_NEW = "new";

    private static final String KEY_WEIGHT = "weight";

    private static final String KEY_BATCH_ID = "batchid";

    private static final String KEY_TAGS = "tags";

    public static final String KEY_GFX = "gfx";

    public static final String KEY_GFX_FILEPATH = "gfx_filepath";

    private static final String VALUE_PRO = "pro";

    private static final String VALUE_TRUE = "true";

    private static final String VALUE_FALSE = "false";

    private static final String TAG_SEPARATOR = ",";

    public static final String KEY_CATEGORY_KEY = "categorykey";

    private static final String KEY_PRIORITY = "priority";

    private static final String KEY_LABEL = "label";

    private static final String KEY_LINK = "link";

    public static final String KEY_TAG = "tagkey";

    private static final String KEY_TEXT = "text";

    public static final int NOTIFICATION_ID = 1;


    public ExtraTattoosContentHelper()
    {
        // Defaults the flags to 0.
        this(0);
    }

    public ExtraTattoosContentHelper(int flags)
    {
        super(flags, new ExtraTattoosManagerFactory());
        setDataListener(new ExtraTattoosContentDataListener());
    }

    public static void showNotification(Context c)
	{
		Intent intent = ((TattooLibraryApp)c.getApplicationContext()).createMainActivityIntent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT updates any matching existing PendingIntent
		// instead of creating another. FLAG_IMMUTABLE stops the receiver from altering it.
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before Lollipop the full app icon is the small icon and no large icon is set. Later
        // versions use the silhouette icon plus the app icon as the large icon.
        boolean useOldMethod = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, null);
        builder.setSmallIcon(useOldMethod ? R.drawable.icon : R.drawable.notification_silhouette_icon);
        builder.setContentTitle(c.getString(R.string.app_name));
        builder.setContentText(c.getString(R.string.notification_text));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        if(!useOldMethod) {
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon));
        }

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a new notification replaces the previous one rather than stacking.
        nm.notify(NOTIFICATION_ID, builder.build());
	}

	public Map<String, List<TattooSource>> loadTattoos(Application app) {
		ConfigDataManager cdm = getDataManager(app);
		return groupByCategory(cdm);
	}
	
	protected boolean isAvailable(Context c) {
        return SettingsFragment.isDownloadEnabled(c);
	}
    
    protected List<TagItem> loadTags(Application app) {
    	ConfigDataManager cdm = getDataManager(app);
    	List<Map<String, String>> fromSharedPrefs = cdm.fromSharedPreferences();
    	
    	List<TagItem> result = new ArrayList<TagItem>();
    	for(Map<String, String> map : fromSharedPrefs) {
    		String name = map.get(KEY_TAG);
    		// Keys starting with "text" become labels keyed by the remainder. For example,
    		// {"tagkey":"dragon","texten":"Dragon"} yields labels {"en":"Dragon"}. A row without
    		// tagkey or without any such key is skipped.
    		Map<String, String> labels = extractPrefixed(KEY_TEXT, map);
    		if(name == null || labels.isEmpty()) {
    			continue;
    		}
    		
    		TagItem item = new TagItem(name, labels);
    		result.add(item);
    	}
    	
    	return result;
    }
    
    protected List<CategoryItem> loadCategories(Application app) {
    	ConfigDataManager cdm = getDataManager(app);
    	List<Map<String, String>> fromSharedPrefs = cdm.fromSharedPreferences();
    	
    	List<CategoryItem> result = new ArrayList<CategoryItem>();
    	for(Map<String, String> map : fromSharedPrefs) {
    		String name = map.get(KEY_CATEGORY_KEY);
    		String collectionFilePath = map.get(KEY_GFX_FILEPATH);
    		// A missing or non-numeric priority becomes 0.
    		int index = parseIntOrDefault(map, KEY_PRIORITY, 0);
    		String link = map.get(KEY_LINK);
    		Map<String, String> labels = extractPrefixed(KEY_LABEL, map);
    		// Only the category key is required. File path, link and labels may be null or empty.
    		if(name == null) {
    			continue;
    		}
    		
    		CategoryItem item = new CategoryItem(name, collectionFilePath, labels);
    		item.setIndex(index);
    		item.setLink(link);
    		result.add(item);
    	}
    	
    	return result;
    }
    
	@Override
	protected String getHelperName()
	{
		return "ExtraTattoosContentHelper";
	}

	@Override
	protected Class<? extends ListenableWorker> getWorkerClass()
	{
		return ExtraTattoosDownloadingService.class;
	}
    
    @Override
    public boolean isEnabled(Context context) {
    	// Short-circuits, so the settings check runs only when the base class reports enabled.
    	return super.isEnabled(context) && isAvailable(context);
    };

    public ExtraTattoosContentHelper(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<ExtraTattoosContentHelper> CREATOR = new Creator<ExtraTattoosContentHelper>() {
        @Override
        public ExtraTattoosContentHelper createFromParcel(Parcel source) {
            return new ExtraTattoosContentHelper(source);
        }

        @Override
        public ExtraTattoosContentHelper[] newArray(int size) {
            return new ExtraTattoosContentHelper[size];
        }
    };

    // Helpers

    protected static Map<String, List<TattooSource>> groupByCategory(ConfigDataManager cdm) {
        List<Map<String, String>> fromSharedPrefs = cdm.fromSharedPreferences();
        // Computed over all rows first, because an item is marked new only when its batch id
        // equals this highest value.
        int maxDownloadNr = maxBatchId(fromSharedPrefs);

        List<String> temp = new ArrayList<String>();
        Map<String, List<TattooSource>> result = new HashMap<String, List<TattooSource>>();
        for(Map<String, String> map : fromSharedPrefs) {
            // One list is reused for every row. addAll copies its elements into the item's tags,
            // so clearing it for the next row leaves earlier items intact.
            temp.clear();
            String name = map.get(KEY_NAME);
            String category = map.get(KEY_CATEGORY);
            // Defaults: missing access means free, missing color means false and missing new means
            // true. The comparisons ignore case, so "PRO" still marks the item as not free.
            boolean free = !VALUE_PRO.equalsIgnoreCase(map.get(KEY_ACCESS));
            boolean color = VALUE_TRUE.equalsIgnoreCase(map.get(KEY_COLOR));
            boolean news = !VALUE_FALSE.equalsIgnoreCase(map.get(KEY_NEW));
            int weight = parseIntOrDefault(map, KEY_WEIGHT, 0);
            int batchId = parseIntOrDefault(map, KEY_BATCH_ID, 0);
            String tags = map.get(KEY_TAGS);
            if(tags != null) {
                // "a, b,,c" yields a, b, an empty tag and c. Trailing empties vanish because
                // String.split drops them: "a,b," yields only a and b.
                String[] split = tags.split(TAG_SEPARATOR);
                for(int i = 0; i < split.length; i++) {
                    temp.add(split[i].trim());
                }
            }
            String collectionFilePath = map.get(KEY_GFX_FILEPATH);
            // The row is skipped only after its fields were read; these three keys are required.
            if(name == null || category == null || collectionFilePath == null) {
                continue;
            }

            // With batch ids 3, 5 and 5, only the batch-5 rows are new, and then only if new is
            // not "false". Rows without a batch id get 0 and match only when no row has a positive
            // id.
            TattooSource item = new FilePictureSource(new File(collectionFilePath), name, free, weight, color, news && (batchId == maxDownloadNr));
            item.getTags().addAll(temp);

            if (!result.containsKey(category)) {
                result.put(category, new ArrayList<TattooSource>());
            }

            result.get(category).add(item);
        }

        return result;
    }

    private static int maxBatchId(List<Map<String, String>> attrs)
    {
        int max = 0;

        for (Map<String, String> attr : attrs)
        {
            // Passing the current max as the default means an unparsable value leaves it
            // unchanged. Starting at 0 means negative ids never lower it.
            max = Math.max(max, parseIntOrDefault(attr, KEY_BATCH_ID, max));
        }

        return max;
    }

    private static int parseIntOrDefault(Map<String, String> map, String key, int defaultValue) {
        try {
            // A missing key gives parseInt(null), which throws NumberFormatException. Catching
            // Throwable turns that and any other parse failure into the default.
            return Integer.parseInt(map.get(key));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    private Map<String, String> extractPrefixed(String prefix, Map<String, String> map) {
        Map<String, String> result = new HashMap<String, String>();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            if(entry.getKey().startsWith(prefix)) {
                // Keeps the key minus the prefix, so an exact "label" key maps to the empty
                // string.
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }

        return result;
    }
}
