/*
 * Builds the tattoo catalogue on a background thread that the constructor starts. It loads bundled
 * asset categories, each with free and pro subfolders listed through an index file or an asset
 * listing, and merges them with the extra categories, tattoos and tags from
 * ExtraTattoosContentHelper. A promotion category and a category of user-made files may be added,
 * and then the tattoos are chained into a next/previous ring. The worker writes the categories,
 * tagMap, bundledNames and customCategory fields. The synchronized getters join the worker before
 * reading those fields, and refresh waits for a running build and then starts a new one.
 * findTattoo and findFirstTattoo read through getCategories and may load bitmaps on the calling
 * thread.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PicturesManager {

    /**
     * Supplies assets, resources and the files directory. run() casts its application context to
     * TattooLibraryApp, so that cast must hold.
     */
    protected Context context;

    /**
     * Key of the custom category and also the id given to the create-tattoo button placed at its
     * front.
     */
    public static final String CUSTOM_ID = "custom";

    private static final String ASSETS_DIR = "tattoos";

    private static final String FREE_DIR = "free";

    private static final String PRO_DIR = "pro";

    private static final String INDEX_FILE = "index";

    private static final String CATEGORY_PREFIX = "category_";

    private static final String CATEGORY_LINK_PREFIX = "categoryLink_";

    private static final String CATEGORY_PRIORITY_PREFIX = "categoryPriority_";

    private static final String TAG_PREFIX = "tag_";

    private static final String NEW_MARK = "new";

    private static final String COLOR_MARK = "color";

    private static final String TRANSPARENT_FILE = "transparent_tattoo.png";

    private static final String PROMOTION_ID = "promotion";

    private static final String CUSTOM_TATTOO_ID = "custom";

    /**
     * Only files whose names start with this prefix are read back into the custom category.
     * newCustomTattooFile names files with the same prefix followed by a timestamp.
     */
    private static final String CUSTOM_FILE_PREFIX = CUSTOM_TATTOO_ID + "_";

    /**
     * run() assigns this field at its start and then mutates the list in place through the later
     * steps. The list is therefore complete only once the worker ends, and the getters wait for
     * that.
     */
    protected List<CategoryItem> categories;

    /**
     * Names of asset tattoos only. It is copied before extra tattoos are added to the working name
     * set.
     */
    protected Set<String> bundledNames;

    protected Map<String, TagItem> tagMap;

	/**
	 * Non-null while a build runs. run() clears it as its last step, so a later startLoading can
	 * start a fresh build.
	 */
	protected Thread loadThread;

    /**
     * Stays null when the RenderScript check fails or before a build has reached that step.
     * addCustomTattoo then returns false.
     */
    protected CategoryItem customCategory;

    /**
     * Sorts by depth, highest first, with nulls at the end. Every element is cast to TattooSource.
     */
    protected Comparator<ThumbnailLoader> tattooComparator = new Comparator<ThumbnailLoader>() {

        @Override
        public int compare(ThumbnailLoader t1, ThumbnailLoader t2) {
            TattooSource tattoo1 = (TattooSource) t1;
            TattooSource tattoo2 = (TattooSource) t2;

            if(tattoo2 == null) {
                return -1;
            } else if(tattoo1 == null) {
                return 1;
            } else {
                // Worked example: depths 5 and 2 give 2 - 5 = -3, so the depth-5 tattoo sorts
                // first.
                return tattoo2.getDepth() - tattoo1.getDepth();
            }
        }

    };

    /**
     * Sorts by index, highest first, with nulls last. Indices 10 and 3 give 3 - 10 = -7, so index
     * 10 comes first.
     */
    protected Comparator<CategoryItem> categoryComparator = new Comparator<CategoryItem>() {

        @Override
        public int compare(CategoryItem p1, CategoryItem p2) {
            if(p2 == null) {
                return -1;
            } else if(p1 == null) {
                return 1;
            } else {
                return p2.getIndex() - p1.getIndex();
            }
        }
    };

	public PicturesManager(Context context) {
        this.context = context;

        startLoading();
	}

    /**
     * Reads one entry per line from the directory's index file. If the file cannot be opened or
     * read, any lines already read are discarded and the directory listing, minus the index file,
     * is returned instead. The result is null only when that listing also fails. When open fails,
     * reader stays null, and the catch of Throwable around close absorbs that case.
     */
    private String[] listAssetIndex(String dir) {
        List<String> cats = new ArrayList<String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(dir + File.separator + INDEX_FILE)));

            String line;
            while((line = reader.readLine()) != null) {
                cats.add(line);
            }
            return cats.toArray(new String[cats.size()]);
        } catch(IOException e) {
            List<String> assetsList = listAssetFiles(dir);
            if(assetsList == null) {
                return null;
            } else {
                return assetsList.toArray(new String[assetsList.size()]);
            }
        } finally {
            try {
                reader.close();
            } catch(Throwable e) {
            }
        }
    }

    private CategoryItem createCustomCategory() {
        CategoryItem result = new CategoryItem(CUSTOM_ID, R.string.category_custom, R.drawable.category_custom);
        File dir = getCustomTattoosDir(context);
        // A null listing leaves the category with no files. Such a category is still shown,
        // because run() adds it after empty categories are pruned.
        File[] files = dir.listFiles();
        if (files != null) {
            // sort custom tattoos from newest to oldest
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // Names are the prefix plus a yyyyMMdd'T'HHmmss stamp, so a descending string
                    // comparison is the same as newest-first by creation time.
                    return file2.getName().compareTo(file1.getName());
                }
            });
            for (File file : files) {
                if (file.getName().startsWith(CUSTOM_FILE_PREFIX)) {
                    result.addItems(new FilePictureSource(file, file.getName(), true, 0, true, false));
                }
            }
        }
        return result;
    }

    /**
     * Category folders are sorted by name here. mergeCategories later re-sorts them by index, and
     * the stable sort keeps this name order among equal indices. An IOException from any category
     * becomes an IllegalArgumentException, which ends the worker thread.
     */
    private List<CategoryItem> loadCategories(String dir) {
        long start = System.nanoTime();
        List<CategoryItem> result = new ArrayList<CategoryItem>();
        try {
            String categories[] = listAssetIndex(dir);
            Arrays.sort(categories);

            for(String category : categories) {
                if (TRANSPARENT_FILE.equals(category)) continue;
                result.add(loadCategory(dir, category));
            }
        } catch(IOException e) {
            throw new IllegalArgumentException("Error while getting pictures' paths", e);
        }
        // Converts nanoseconds to whole milliseconds by dividing by 1,000,000.
        Log.i("test", "parsing assets time=" + ((System.nanoTime() - start) / 1000000) + " ms");

        return result;
    }

	/**
	 * Holding the lock while joining makes other synchronized calls, such as startLoading and
	 * refresh, wait as well. The worker takes no lock, so it can still finish. The live list is
	 * returned, not a copy.
	 */
	public synchronized List<CategoryItem> getCategories() {
        if(loadThread != null) {
            try {
                loadThread.join();
            } catch(Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
		return categories;
	}

    public synchronized Map<String, TagItem> getTagMap() {
        if(loadThread != null) {
            try {
                loadThread.join();
            } catch(Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
        return tagMap;
    }

    /**
     * Does nothing while a build is running, so repeated calls never start two workers.
     */
    public synchronized void startLoading() {
        if(loadThread == null) {
            loadThread = new Thread(new Runnable() {

                // Links items into a ring. Each item's next is the item before it in list order,
                // and the first item's next is the final item. When the flag is set, the promotion
                // category is kept out of the ring entirely.
                protected void linkTattoos(List<CategoryItem> categories, boolean skipPromotion) {
                    TattooSource lastItem = null;
                    // The start point is the last item of the last non-empty category still
                    // included. With no such item, nothing is linked. The promotion category holds
                    // items of other categories, which are linked there.
                    for(int i = categories.size() - 1; i >= 0 && lastItem == null; i--) {
                        CategoryItem category = categories.get(i);
                        List<? extends ThumbnailLoader> items = category.getItems();

                        if(!items.isEmpty() && !(skipPromotion && PROMOTION_ID.equals(category.getKey()))) {
                            lastItem = (TattooSource)items.get(items.size() - 1);
                            break;
                        }
                    }

                    if(lastItem == null) { return; }

                    for(int ci = 0; ci < categories.size(); ci++) {
                        CategoryItem category = categories.get(ci);
                        List<? extends ThumbnailLoader> items = category.getItems();
                        if(skipPromotion && PROMOTION_ID.equals(category.getKey())) continue;

                        for(TattooSource item : (List<TattooSource>) (List) items) {
                            // Trace for a single category A, B, C: lastItem starts at C, giving
                            // A.next = C, B.next = A and C.next = B, with previous running the
                            // opposite way.
                            lastItem.setPrevious(item);
                            item.setNext(lastItem);

                            lastItem = item;
                        }
                    }
                }

                // The stable sort at the end orders by index, highest first. Categories with equal
                // indices keep their earlier order, which is alphabetical for bundled ones and
                // arrival order for extras appended afterwards.
                protected void mergeCategories(List<CategoryItem> categories, List<CategoryItem> extraCategories) {
                    Map<String, CategoryItem> categoriesMap = new HashMap<String, CategoryItem>();

                    for(CategoryItem category : categories) {
                        categoriesMap.put(category.getKey(), category);
                    }

                    for(CategoryItem category : extraCategories) {
                        // An unknown extra category is added only if it has a localized title. A
                        // known one keeps its items, but its index, link, file path and texts are
                        // overwritten.
                        if(!categoriesMap.containsKey(category.getKey())) {
                            // Add only extra categories with a localized title
                            if(category.getLocalizedTitle(context) != null) {
                                categories.add(category);
                                categoriesMap.put(category.getKey(), category);
                            }
                        } else {
                            CategoryItem originalCategory = categoriesMap.get(category.getKey());
                            originalCategory.setIndex(category.getIndex());
                            originalCategory.setLink(category.getLink());
                            originalCategory.setFilePath(category.getFilePath());
                            originalCategory.setLocalizedTexts(category.getLocalizedTexts());
                        }
                    }

                    Collections.sort(categories, categoryComparator);
                }

                @Override
                public void run() {
                    categories = loadCategories(ASSETS_DIR);

                    // collect names of all bundled tattoos
                    Set<String> names = new HashSet<String>();
                    for(CategoryItem c : categories) {
                        for(TattooSource item : (List<TattooSource>) (List) c.getItems()) {
                            names.add(item.getName());
                        }
                    }

                    // Snapshot taken before extras are merged, because names keeps growing below.
                    bundledNames = new HashSet<String>(names);

                    ExtraTattoosContentHelper etHelper = new ExtraTattoosContentHelper();

                    TattooLibraryApp app = (TattooLibraryApp)context.getApplicationContext();

                    mergeCategories(categories, etHelper.loadCategories(app));

                    Map<String, List<TattooSource>> tattoosMap = etHelper.loadTattoos(app);

                    // add extra tattoos that are not bundled yet
                    for(CategoryItem category : categories) {
                        // Extra tattoos are grouped by category key. A name already present,
                        // whether bundled or added for an earlier category, is skipped, so each
                        // name appears once across all categories.
                        List<TattooSource> tattoos = tattoosMap.get(category.getKey());

                        if(tattoos == null || tattoos.isEmpty()) continue;

                        for(TattooSource item : tattoos) {
                            if(!names.contains(item.getName())) {
                                names.add(item.getName());
                                category.addItems(item);
                            }
                        }

                        // Only categories that received extras are re-sorted by depth; the others
                        // keep the order loadCategory gave them.
                        Collections.sort(category.getItems(), tattooComparator);
                    }

                    // Built after the extras are added so that their tags are collected too.
                    tagMap = buildTagMap(categories, etHelper.loadTags(app));

                    boolean promotionVisible = false;
                    if(PromotionManager.shouldShow(context)) {
                        // Built from the merged list before empty categories are pruned. Its items
                        // are the same objects held by their home categories, and it is added only
                        // when at least one stored name matched.
                        CategoryItem promotionCategory = createPromotionCategory(categories);
                        if(!promotionCategory.getItems().isEmpty()) {
                            categories.add(promotionCategory);
                            promotionVisible = true;
                        }
                    }

                    // Drops categories left empty, such as extra categories that got no tattoos.
                    // This runs before the custom category is added, so that category survives
                    // even with no files.
                    Iterator<CategoryItem> iter = categories.iterator();
                    while(iter.hasNext()) {
                        CategoryItem category = iter.next();
                        if(category.getItems().isEmpty()) {
                            iter.remove();
                        }
                    }

                    customCategory = null;
                    if(((TattooLibraryApp)context.getApplicationContext()).checkRenderScriptSupport()) {
                        customCategory = createCustomCategory();
                        categories.add(customCategory);
                    }

                    // When promotion is shown it is kept out of the ring, since its items are
                    // already linked through their home categories.
                    linkTattoos(categories, promotionVisible);

                    // add the create tattoo button as the first item in the category
                    if(customCategory != null) {
                        ExternalPhotoSource createTattooItem = new ExternalPhotoSource(R.drawable.create_tattoo, CUSTOM_ID, 
                            context.getString(R.string.create_tattoo_label));
                        customCategory.getItems().add(0, createTattooItem);
                    }

                    for(CategoryItem category : categories) {
                        category.setFallbackResId(R.drawable.category_fallback);
                    }

                    // Runs on the worker thread while loadThread still points to it. An override
                    // that calls the joining getters would wait on its own thread or on the lock.
                    onLoadFinished();

                    loadThread = null;
                }

                // A tag name from an item is kept only if a "tag_<name>" string resource exists.
                // An extra tag with a new key is added whole, while one matching an existing key
                // only replaces that key's localized texts.
                protected Map<String, TagItem> buildTagMap(List<CategoryItem> categories, List<TagItem> extraTags) {
                    Map<String, TagItem> tags = new HashMap<String, TagItem>();

                    for(String name : collectTagNames(categories)) {
                        int id = context.getResources().getIdentifier(TAG_PREFIX + name, "string", context.getPackageName());
                        if(id != 0) {
                            tags.put(name, new TagItem(name, id));
                        }
                    }

                    for(TagItem extraTag : extraTags) {
                        if(!tags.containsKey(extraTag.getKey())) {
                            tags.put(extraTag.getKey(), extraTag);
                        } else {
                            tags.get(extraTag.getKey()).setLocalizedTexts(extraTag.getLocalizedTexts());
                        }
                    }

                    return tags;
                }

                protected Set<String> collectTagNames(List<CategoryItem> categories) {
                    Set<String> names = new HashSet<String>();

                    for(CategoryItem category : categories) {
                        for(TattooSource item : (List<TattooSource>) (List) category.getItems()) {
                            names.addAll(item.getTags());
                        }
                    }

                    return names;
                }
            });
            loadThread.start();
        }
    }

    /**
     * Hook called on the worker thread once the catalogue is complete; the base version does
     * nothing.
     */
    protected void onLoadFinished() {
    }

    /**
     * Rebuilds the catalogue (for example after extra tattoos were downloaded). A build still
     * running is waited for first; the getters then wait for the new one.
     */
    public synchronized void refresh() {
        if(loadThread != null) {
            try {
                loadThread.join();
            } catch(Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
        startLoading();
    }

    public void invalidate() {
        refresh();
    }

    /**
     * The promotion category is created only during a full build, so new promotion choices need a
     * rebuild.
     */
    public void updatePromotions() {
        refresh();
    }

    /**
     * Runs only while the update flag is set. It picks up to 4 random pro (not free) tattoo names
     * and then clears the flag, so the same choice persists until the flag is set again.
     */
    private void updatePromotionTattoos(List<CategoryItem> categories) {
        if(UsageManager.isPromotionTattoosUpdateNeeded(context)) {
            List<String> proTattoos = new LinkedList<String>();

            for(CategoryItem category : categories) {
                for(TattooSource tattoo : (List<TattooSource>) (List) category.getItems()) {
                    if(!tattoo.isFree()) {
                        proTattoos.add(tattoo.getName());
                    }
                }
            }

            Collections.shuffle(proTattoos);
            // Ten pro names leave the first 4 after the shuffle, and two names leave both.
            int added = Math.min(4, proTattoos.size());
            proTattoos = proTattoos.subList(0, added);

            UsageManager.setPromotionTattoos(context, proTattoos.toArray(new String[proTattoos.size()]));
            UsageManager.setPromotionTattoosUpdateNeeded(context, false);
        }
    }

    /**
     * The stored names are resolved against every category passed in, and each matching item
     * object is collected.
     */
    private CategoryItem createPromotionCategory(List<CategoryItem> categories) {
        CategoryItem result = new CategoryItem(PROMOTION_ID, R.string.category_promotion, R.drawable.category_promotion);
        result.setEnabled(true);
        updatePromotionTattoos(categories);

        Set<String> promotionTattoos = UsageManager.getPromotionTattoos(context);

        Set<ThumbnailLoader> tattoos = new HashSet<ThumbnailLoader>();
        for(CategoryItem category : categories) {
            for(TattooSource item : (List<TattooSource>) (List) category.getItems()) {
                if(promotionTattoos.contains(item.getName())) {
                    tattoos.add(item);
                }
            }
        }

        // The items come from a HashSet, so their order in the promotion category is the set's
        // iteration order, not depth order.
        result.addItems(tattoos.toArray(new ThumbnailLoader[0]));

        return result;
    }

    /**
     * Waits for the build like getCategories does. Only asset tattoo names are returned, never
     * extra ones.
     */
    public synchronized Set<String> getBundledNames() {
        if(loadThread != null) {
            try {
                loadThread.join();
            } catch(Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }

        return bundledNames;
    }

    /**
     * The index file is excluded. A null or empty listing yields an empty list, and an IOException
     * yields null.
     */
    private List<String> listAssetFiles(String path) {
        try {
            String[] list = context.getAssets().list(path);

            List<String> result = new ArrayList<String>();
            if(list != null && list.length > 0) {
                for(String f : list) {
                    if(!INDEX_FILE.equals(f)) {
                        result.add(f);
                    }
                }
            }
            return result;
        } catch(IOException e) {
            return null;
        }
    }

    private CategoryItem loadCategory(String dir, String categoryDir) throws IOException {
        // The category name is the text after the first underscore of the folder name, so
        // "01_animals" gives "animals" and the key "category_animals".
        String categoryName = categoryDir.split("_", 2)[1];
        String categoryKey = CATEGORY_PREFIX + categoryName;

        Log.i("test", "categoryName=" + categoryName);

        // getIdentifier returns 0 when no resource has that name, so a category may end up with no
        // title or icon resource.
        int categoryTitleId = context.getResources().getIdentifier(categoryKey, "string", context.getPackageName());
        int categoryIconId = context.getResources().getIdentifier(categoryKey, "drawable", context.getPackageName());
        String link = null;
        Integer priority = null;

        int linkResId = context.getResources().getIdentifier(CATEGORY_LINK_PREFIX + categoryName, "string", context.getPackageName());
        if(linkResId != 0) link = context.getResources().getString(linkResId);

        int priorityResId = context.getResources().getIdentifier(CATEGORY_PRIORITY_PREFIX + categoryName, "string", context.getPackageName());
        if(priorityResId != 0) {
            try {
                // A priority that does not parse is logged and ignored, and the category keeps its
                // default index.
                priority = Integer.parseInt(context.getResources().getString(priorityResId));
            } catch(NumberFormatException e) {
                Log.e("PicturesManager", "Failed to parse priority for category " + categoryName);
            }
        }

        CategoryItem result = new CategoryItem(categoryName, categoryTitleId, categoryIconId);
        result.setLink(link);
        if(priority != null) result.setIndex(priority);

        String categoryPath = dir + File.separator + categoryDir;

        // Tattoos of the free folder are free and pro ones are not. updatePromotionTattoos picks the
        // pro ones.
        List<TattooSource> tattoos = loadTattoos(categoryPath + File.separator + FREE_DIR, true);
        tattoos.addAll(loadTattoos(categoryPath + File.separator + PRO_DIR, false));
        Collections.sort(tattoos, tattooComparator);

        UsageManager.recordTattooInstallDates(context, tattoos);

        result.addItems(tattoos.toArray(new TattooSource[tattoos.size()]));

        return result;
    }

    /**
     * The same asset that loadCategories skips. It is free, depth 0, not colour and not marked
     * new.
     */
    public TattooSource createTransparentTattoo() {
        return new AssetPicture(context.getAssets(), ASSETS_DIR + File.separator + TRANSPARENT_FILE, "transparent", true, 0, false, false);
    }

    protected static File getCustomTattoosDir(Context context) {
        File dir = new File(context.getFilesDir(), "customTattoos");
        // Creates the directory when missing on every call; the result of mkdirs is not checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Each file name is split on underscores into depth, name, a colour flag, an optional new
     * mark, and then tags. "12_rose_color_new_flower.png" gives depth 12, name rose, colour true,
     * new true and tag flower. "5_skull_bw_dark.png" gives depth 5, colour false and tag dark; the
     * third part is always used as the flag and is never a tag.
     */
    private List<TattooSource> loadTattoos(String dir, boolean free) throws IOException {
        String[] items = listAssetIndex(dir);


        List<TattooSource> pics = new ArrayList<TattooSource>(items.length);
        for(String f : items) {
            String fNoExt = f.substring(0, f.lastIndexOf("."));

            String fparts[] = fNoExt.split("_");
            int depth = Integer.parseInt(fparts[0]);
            String name = fparts[1];
            boolean color = COLOR_MARK.equalsIgnoreCase(fparts[2]);
            boolean markNew = fparts.length > 3 && NEW_MARK.equalsIgnoreCase(fparts[3]);

            String path = dir + File.separator + f;
            AssetPicture item = new AssetPicture(context.getAssets(), path, name, free, depth, color, markNew);

            for(int i = markNew ? 4 : 3; i < fparts.length; i++) {
                item.getTags().add(fparts[i]);
            }

            pics.add(item);
        }

        return pics;
    }

    public TattooSource findFirstTattoo() {
        List<CategoryItem> categories = getCategories();

        List<ThumbnailLoader> tattoos = categories.get(0).getItems();

        int counter = 0;
        // Indices are checked outward from the middle, lower side first. For size 5, mid = 2 and
        // the order is 2, 1, 3, 0, 4. For size 4 the order is 2, 1, 3, 0, then 4, which is out of
        // range. For size 0, index 0 is out of range and the result is null.
        int mid = tattoos.size() / 2;

        // search outwards from the middle of the first category
        while(counter < mid + 1) {
            TattooSource tattoo = getTattooIfAvailable(mid - counter, tattoos);
            if(tattoo == null) tattoo = getTattooIfAvailable(mid + counter, tattoos);
            if(tattoo != null) return tattoo;

            counter++;
        }

        return null;
    }

    /**
     * An out-of-range index gives null, so the caller can step past either end of the list.
     */
    protected TattooSource getTattooIfAvailable(int index, List<ThumbnailLoader> tattoos) {
        if(index >= 0 && index < tattoos.size()) {
            TattooSource tattoo = (TattooSource) tattoos.get(index);

            // Only free tattoos qualify. A missing bitmap is loaded synchronously on the
            // calling thread.
            if(tattoo.isFree() && (tattoo.hasBitmap() || TattooLoadTask.loadBitmap(context, tattoo))) {
                return tattoo;
            }
        }

        return null;
    }

    /**
     * Returns the first item with that name in category order. A promotion copy is the same object
     * as its home item, so either one gives the same result. The item is returned even when the
     * bitmap load fails.
     */
    public TattooSource findTattoo(String name) {
        List<CategoryItem> categoriesList = getCategories();
        for (CategoryItem category : categoriesList) {
            List<? extends ThumbnailLoader> list = category.getItems();
            for(ThumbnailLoader l : list) {
                TattooSource item = (TattooSource)l;
                if (name.equals(item.getName())) {
                    if (!item.hasBitmap()) TattooLoadTask.loadBitmap(context, item);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Reads customCategory without waiting for a running build. The file goes in at index 1, right
     * after the create button. The new item gets no next/previous links; the next rebuild reads it
     * from the directory.
     */
    public boolean addCustomTattoo(File file) {
        FilePictureSource newItem = new FilePictureSource(file, file.getName(), true, 0, true, false);
        if (customCategory != null && customCategory.getItems().size() > 0) {
            customCategory.getItems().add(1, newItem);
            return true;
        }
        return false;
    }

    public static File newCustomTattooFile(Context context) {
        // Local time to the second, so two calls within the same second return the same file. Only
        // the File object is made; nothing is written to disk.
        String timestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
        String fileName = CUSTOM_FILE_PREFIX + timestamp + ".png";
        return new File(getCustomTattoosDir(context), fileName);
    }

}
