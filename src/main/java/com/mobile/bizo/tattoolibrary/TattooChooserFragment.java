/*
 * Shows the tattoo catalog as a full-screen dialog fragment: a two-column grid where each category
 * header spans both columns and is followed by its tattoos, plus tag search, category tabs, a
 * category drawer and a buy-all button. onCreateView builds a TattooAdapter that flattens the
 * catalog into one list and a tag index. The adapter's filter then derives the visible list that
 * the grid, drawer scrolling, tabs and search all read. Binding reports the first visible category
 * back so the matching tab is highlighted. A chosen tattoo goes to the host activity through
 * TattooChooserActionListener, and onDestroyView undoes the view's wiring and returns thumbnail
 * bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NotAvailableException;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TattooChooserFragment extends BaseAdFragment {
    /**
     * Static, so every instance shares it: holds the last report dialog opened by
     * ReportClickListener so onDestroyView can dismiss it and drop the reference.
     */
    protected static AlertDialog reportDialog;

    /**
     * Callbacks to the host activity; onAttach throws unless the activity implements this.
     */
    public interface TattooChooserActionListener {
        public void onTattooChosen(TattooChooserFragment fragment, TattooSource tattoo, CategoryItem category);
        public void onBuyAllRequested(TattooChooserFragment fragment);
    }

    protected RecyclerView grid;
    /**
     * Created by the adapter in onCreateView; scrollToPosition and the adapter's current-category
     * check both use it.
     */
    protected GridLayoutManager gridLayoutManager;

    protected Bitmap searchClearBitmap;

    protected TattooChooserActionListener actionListener;
    /**
     * Read from HIDE_BUY_ALL_ARG in onCreate; when true the buy-all container stays gone in both
     * onCreateView and onVisibilityChanged.
     */
    protected boolean hideBuyAll;

    protected TattooDrawer drawerController;
    protected TattooAdapter adapter;

    protected Dialog dialog;

    /**
     * Maps each tab view to the category key it jumps to: the app tab maps to null and the custom
     * tab to "custom". Its size decides whether the tab row is shown.
     */
    protected Map<View, String> tabCategories = new HashMap<View, String>();

    protected View drawerButton;

    protected ViewGroup buyAllContainer;
    protected View buyAllButton;

    protected ViewGroup tabContainer;
    protected ViewGroup appTattoosTab;
    protected ViewGroup customTattoosTab;

    /**
     * Every tab label is added to this group in createTab; setupTabs makes a new group each time
     * it runs.
     */
    protected TextFitGroup fontHelper;

    protected TextView searchView;

    @Override
    public void onVisibilityChanged(boolean visible, boolean scrollToSelection) {
        super.onVisibilityChanged(visible, scrollToSelection);

        if(this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        if(this.buyAllContainer != null) {
            this.buyAllContainer.setVisibility(!visible && !hideBuyAll ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs the adapter already built, since hasCustomCategory reads its categories; the custom
     * tab exists only when some category has the key "custom".
     */
    protected void setupTabs(View view) {
        fontHelper = new TextFitGroup();
        appTattoosTab = createTab(view, R.id.tattooChooser_tabAppTattoos, R.drawable.category_other, R.string.tattoo_chooser_tab_app_tattoos, null);
        if(hasCustomCategory()) {
            customTattoosTab = createTab(view, R.id.tattooChooser_tabCustomTattoos, R.drawable.category_custom, R.string.tattoo_chooser_tab_custom_tattoos, "custom");
        }
    }

    protected void onTabSelected(View tab) {
        // Clearing the search fires the text watcher, which filters with an empty string and
        // restores the full list, so the header can be found by selectCategory below.
        searchView.setText("");

        // The app tab's category is null, which matches no key, so it scrolls to the top; a tab
        // whose category is not in the catalog also falls back to position 0.
        if(!selectCategory(tabCategories.get(tab))) {
            scrollToPosition(0);
        }
        for(View t : tabCategories.keySet()) {
            t.setSelected(tab == t);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.actionListener = (TattooChooserActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTattooChooserActionSelected");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as false.
        this.hideBuyAll = getArguments() != null && getArguments().getBoolean(HIDE_BUY_ALL_ARG, false);
        // Full-screen theme without a title bar; onCreateDialog also removes the dialog's window
        // title.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tattoo_chooser, container, false);

        tabContainer = (ViewGroup)view.findViewById(R.id.tattooChooser_tabContainer);
        buyAllContainer = (ViewGroup)view.findViewById(R.id.tattooChooser_buyAllContainer);
        buyAllButton = view.findViewById(R.id.tattooChooser_buyAll);
        // Hidden for a pro user (no ads) or when the caller asked for it.
        buyAllContainer.setVisibility(getMainActivity().areAdsHidden() || hideBuyAll ? View.GONE : View.VISIBLE);
        buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onBuyAllRequested(TattooChooserFragment.this);
            }
        });

        grid = (RecyclerView)view.findViewById(R.id.tattooChooser_grid);

        // Sizes come from the screen width: on a 1080-pixel-wide screen a tattoo cell is 1080 /
        // 2.5 = 432 px tall and a header 1080 / 6 = 180 px.
        int thumbHeight = (int)(getScreenSize().x / 2.5f);
        int categoryHeight = (int)(getScreenSize().x / 6.0f);
        // The adapter must exist before setupSearch and setupTabs run further down, since both
        // read its keywords and categories.
        adapter = new TattooAdapter(getMainActivity(), getMainActivity().getPicturesManager(), thumbHeight, categoryHeight);
        adapter.setLockPlaceholders(getMainActivity().getLockBitmap(), getMainActivity().getLockSizeObtainer());
        adapter.setPlaceholders(getMainActivity().getNewLabelBitmap(), getMainActivity().getNewLabelSizeObtainer());
        adapter.setTattooClickListener(new TattooChooserFragment.TattooAdapter.OnTattooClickListener() {
            @Override
            public void onTattooSelected(ThumbnailLoader tattooItem, CategoryItem category) {
                // Only tattoo cells carry this listener and each is treated as a TattooSource in
                // loadCatalog, so the cast holds; unsupported tattoos are ignored on tap.
                TattooSource item = ((TattooSource)tattooItem);
                if (item.isSupported(getActivity())) {
                    actionListener.onTattooChosen(TattooChooserFragment.this, item, category);
                }
            }
        });

        // When a tattoo's data download finishes, the update is posted to the grid's message queue
        // and the matching cell is refreshed. The name is looked up in the adapter's position map,
        // so a name not in the current visible list (-1) is skipped. The update is dropped if the
        // grid is computing layout at that moment. The adapter is checked because onDestroyView
        // sets it to null.
        getApp().getExtraTattoosDataManager().setListener(new TattooConfigDataManager.DownloadCompleteListener() {
            @Override
            public void onDownloadFinished(final String name, boolean changed) {
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null && !grid.isComputingLayout()) {
                            int categoryPosition = adapter.getCategoryPosition(name);
                            if (categoryPosition >= 0) {
                                adapter.notifyItemChanged(categoryPosition);
                            }
                        }
                    }
                });
            }
        });

        grid.setAdapter(adapter);

        // The layout manager comes from the adapter, so the adapter can both size header rows and
        // read the first visible position when reporting the current category.
        gridLayoutManager = adapter.createLayoutManager(getActivity());
        grid.setLayoutManager(gridLayoutManager);

        DrawerLayout drawerLayout = (DrawerLayout)view.findViewById(R.id.tattooChooser_drawerLayout);
        // The drawer gets a copy of the category list. Selecting an entry clears the search first
        // so the full list is shown before scrolling to the header, then closes the drawer and
        // highlights the matching tab.
        drawerController = new TattooDrawer(getActivity(), drawerLayout, adapter.getCategories(), new TattooDrawer.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(TattooDrawer drawer, CategoryItem categoryItem) {
                searchView.setText("");
                scrollToCategory(categoryItem);
                drawer.closeDrawer();
                highlightCategory(categoryItem.getKey());
            }
        });

        drawerButton = view.findViewById(R.id.tattooChooser_drawerButton);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerController.openDrawer();
            }
        });

        searchView = setupSearch(view);
        setupTabs(view);
        // Only the app tab exists when no category has the key "custom", so the tab row is hidden.
        if (tabCategories.size() < 2) {
            tabContainer.setVisibility(View.GONE);
        }

        // Called from binding whenever the first visible category changes; a null category, when
        // nothing is visible, leaves the tabs as they are.
        adapter.setCategoryListener(new TattooAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(CategoryItem category) {
                if (category != null) {
                    highlightCategory(category.getKey());
                }
            }
        });

        // Starts on the app tab, which clears the search and scrolls to the top. An optional
        // default category from the arguments then scrolls to its header; a name that matches no
        // key is ignored.
        onTabSelected(appTattoosTab);

        String defaultCategoryName = getArguments() != null ? getArguments().getString(DEFAULT_CATEGORY_NAME_ARG) : null;
        if (defaultCategoryName != null) {
            selectCategory(defaultCategoryName);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops download callbacks from posting into this destroyed view's grid.
        getApp().getExtraTattoosDataManager().setListener(null);
        // The next view creates its own tabs.
        tabCategories.clear();

        if (grid != null) {
            grid.setAdapter(null);
        }

        if (adapter != null) {
            // recycleItems empties the thumbnail pool and sets the adapter's activity to null,
            // after which report-button taps do nothing.
            adapter.recycleItems();
            adapter = null;
        }

        // The clear bitmap is taken off the view before it is recycled below, so the view no
        // longer holds it.
        if (searchView != null && searchView instanceof ClearableAutoCompleteTextView) {
            ((ClearableAutoCompleteTextView) searchView).setClearBitmap(null);
        }

        if (searchClearBitmap != null) {
            searchClearBitmap.recycle();
            searchClearBitmap = null;
        }

        AdSettings.ImageCacheHolder.clear();

        // Closes a report dialog still open from this screen; any error from dismiss is ignored,
        // and the static reference is dropped either way.
        if (reportDialog != null) {
            try {
                reportDialog.dismiss();
            } catch (Throwable e) {

            }
            reportDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected Point getScreenSize() {
        // Multiplying by 1.0f leaves the pixel count unchanged; the result is the display size in
        // pixels.
        int width = (int)(getResources().getDisplayMetrics().widthPixels * 1.0f);
        int height = (int)(getResources().getDisplayMetrics().heightPixels * 1.0f);
        return new Point(width, height);
    }

    /**
     * Requires the adapter to exist; true as soon as any category key equals "custom".
     */
    protected boolean hasCustomCategory() {
        for(CategoryItem category : adapter.getCategories()) {
            if("custom".equals(category.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebinds every cell; does nothing before onCreateView or after onDestroyView.
     */
    public void refresh() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static final String DEFAULT_CATEGORY_NAME_ARG = "defaultCategoryName";
    public static final String HIDE_BUY_ALL_ARG = "hideBuyAll";

    /**
     * Scrolls to the first category whose key equals categoryName and returns true; returns false
     * for null or an unknown name. The scroll position comes from the visible list, so a header
     * hidden by the current filter gives index -1.
     */
    protected boolean selectCategory(String categoryName) {
        for (CategoryItem category : adapter.getCategories()) {
            if (category.getKey().equals(categoryName)) {
                scrollToCategory(category);
                return true;
            }
        }
        return false;
    }

    protected TextView setupSearch(View view) {
        ClearableAutoCompleteTextView searchView = (ClearableAutoCompleteTextView)view.findViewById(R.id.tattooChooser_search);
        // Suggestions are every localized tag text in the index, sorted in natural String order;
        // the list is fixed when the view is created.
        List<String> keywords = new ArrayList<String>(adapter.getKeywords());
        Collections.sort(keywords);
        ArrayAdapter<String> keywordAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, keywords);
        searchView.setAdapter(keywordAdapter);
        // Suggestions appear from the first typed character.
        searchView.setThreshold(1);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                // Refilters the grid on every text change, including clearing the text, which
                // restores the full list.
                adapter.filter(input.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // Kept in a field so onDestroyView can recycle it.
        searchClearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_search_clear);
        searchView.setClearBitmap(searchClearBitmap);
        searchView.setHint(R.string.tattoo_chooser_search_hint);
        return searchView;
    }

    /**
     * Selects the tab whose category key equals categoryName and deselects the rest; if none
     * matches, the app tab is selected. categoryName must be non-null, since equals is called on
     * it. Example: with tabs app to null and custom to "custom", the name "animals" selects
     * nothing in the loop, so the app tab ends up selected.
     */
    protected void highlightCategory(String categoryName) {
        boolean anySelected = false;
        for(Map.Entry<View, String> tabCategory : tabCategories.entrySet()) {
            boolean selected = categoryName.equals(tabCategory.getValue());
            anySelected |= selected;
            tabCategory.getKey().setSelected(selected);
        }
        if(!anySelected) {
            appTattoosTab.setSelected(true);
        }
    }

    /**
     * Fills in one tab's icon and label, adds the label to fontHelper, and maps the tab to its
     * category key, which onTabSelected and highlightCategory read. fontHelper must exist before
     * this runs.
     */
    protected ViewGroup createTab(View view, int id, int iconResId, int labelResId, String category) {
        ViewGroup tab = (ViewGroup)view.findViewById(id);
        ImageView tabIcon = (ImageView)tab.findViewById(R.id.tattooChooserTab_icon);
        TextFitTextView tabText = (TextFitTextView)tab.findViewById(R.id.tattooChooserTab_text);
        tabIcon.setImageResource(iconResId);
        fontHelper.add(tabText);
        tabText.setText(labelResId);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabSelected(tab);
            }
        });
        tabCategories.put(tab, category);
        return tab;
    }

    protected void scrollToCategory(CategoryItem category) {
        int position = adapter.indexOfCategory(category);
        scrollToPosition(position);
    }

    protected void scrollToPosition(int position) {
        // An offset of 0 puts the item at the top edge of the grid.
        gridLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Turns the catalog into one list of category headers, each followed by its tattoos, and shows
     * the subset chosen by filter. items keeps the full order, while visibleItems is what
     * positions, view types, span sizes and category scrolling use, so all of those change when
     * filter runs. Thumbnails are decoded into pooled bitmaps and given back to the pool when a
     * cell is recycled.
     */
    protected static class TattooAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected GridLayoutManager layoutManager;

        /**
         * Each tattoo to the category it was listed under; if the same tattoo object is listed in
         * two categories, the later one wins.
         */
        protected HashMap<ThumbnailLoader, CategoryItem> itemCategories;
        /**
         * Filled by filter with getName() of each visible TattooSource mapped to its position;
         * read by getCategoryPosition.
         */
        protected LinkedHashMap<String, Integer> categoryPositions;

        protected List<CategoryItem> categories;
        protected List<Object> visibleItems;
        /**
         * Full flattened catalog in category order: a header, its tattoos, the next header, and so
         * on.
         */
        protected List<Object> items;

        /**
         * Localized tag text to the tattoos carrying that tag plus their categories; both the
         * search suggestions and filter read it.
         */
        protected HashMap<String, Set<Object>> keywordIndex;

        protected Bitmap placeholderBitmap;
        protected GridPictureImageView.SizeObtainer lockSizeObtainer;

        protected Bitmap thumbPlaceholder;
        protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;

        protected TattooAdapter.OnTattooClickListener tattooClickListener;
        protected TattooAdapter.OnCategorySelectedListener categoryListener;

        protected MainActivity activity;

        /**
         * Returned by getItemViewType and checked in onCreateViewHolder, onBindViewHolder and
         * onViewRecycled.
         */
        protected static final int VIEW_TYPE_CATEGORY = 0;
        protected static final int VIEW_TYPE_TATTOO = 1;

        protected int thumbHeight;
        protected int categoryHeight;

        /**
         * Last category reported to categoryListener, compared by reference so the listener fires
         * only on a change.
         */
        protected CategoryItem currentCategory;

        protected static final float LINK_MAX_SIZE = 20.0f;

        /**
         * Receives the tapped tattoo and the category it was listed under.
         */
        protected interface OnTattooClickListener {
            void onTattooSelected(ThumbnailLoader item, CategoryItem category);
        }

        /**
         * Receives the category of the first visible cell, or null.
         */
        protected interface OnCategorySelectedListener {
            void onCategorySelected(CategoryItem category);
        }

        /**
         * Set once from the app's report setting when the adapter is built.
         */
        protected boolean showReportButton;

        public TattooAdapter(MainActivity activity, PicturesManager picturesManager, int thumbHeight, int categoryHeight) {
            this.activity = activity;
            this.thumbHeight = thumbHeight;
            this.categoryHeight = categoryHeight;

            // Builds items, the tag index and the visible list; activity is set first because tag
            // texts are localized through it.
            loadCatalog(picturesManager);

            showReportButton = activity.getTattooApp().isTattooReportEnabled();
        }

        /**
         * Every catalog item must be a TattooSource, since its tags are read through a cast. Tags
         * missing from the tag map are skipped. Ends by showing the full list.
         */
        protected void loadCatalog(PicturesManager tattooConfigManager) {
            itemCategories = new HashMap<ThumbnailLoader, CategoryItem>();

            categories = tattooConfigManager.getCategories();
            categoryPositions = new LinkedHashMap<String, Integer>();
            keywordIndex = new HashMap<String, Set<Object>>();

            visibleItems = new ArrayList<Object>();
            items = new ArrayList<Object>();

            Map<String, TagItem> tagItemMap = tattooConfigManager.getTagMap();

            for(CategoryItem category : categories) {
                items.add(category);
                for(ThumbnailLoader tattoo : category.getItems()) {
                    items.add(tattoo);
                    itemCategories.put(tattoo, category);

                    for(String tattooTag : ((TattooSource) tattoo).getTags()) {
                        TagItem tagItem = tagItemMap.get(tattooTag);
                        if(tagItem != null) {
                            String tag = tagItem.getText(activity);
                            // A tag shared by several tattoos collects them all in one set, and a
                            // category with many matching tattoos is stored once because the set
                            // ignores duplicates.
                            if(!keywordIndex.containsKey(tag)) {
                                keywordIndex.put(tag, new HashSet<Object>());
                            }
                            keywordIndex.get(tag).add(tattoo);
                            keywordIndex.get(tag).add(category);
                        }
                    }
                }
            }

            // Also fills categoryPositions and notifies the grid.
            filter((String)null);
        }

        /** Sets the bitmap and size obtainer of the label shown on new tattoos */
        public void setPlaceholders(Bitmap placeholderBitmap, GridPictureImageView.SizeObtainer newLabelSizeObtainer) {
            this.thumbPlaceholder = placeholderBitmap;
            this.newLabelSizeObtainer = newLabelSizeObtainer;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Takes the bitmap off a tattoo cell and clears all of the view's bitmaps before
            // handing the bitmap to the thumbnail pool.
            if(holder.getItemViewType() == VIEW_TYPE_TATTOO) {
                GridPictureImageView tattooThumb = ((TattooAdapter.TattooViewHolder)holder).thumb;
                Bitmap tattooBitmap = tattooThumb.getBitmap();
                tattooThumb.setBitmaps(null, null, null, null);

                if(tattooBitmap != null && activity != null && MainActivity.getTattooThumbCache() != null) {
                    MainActivity.getTattooThumbCache().recyclePoolItem(tattooBitmap);
                }
            }

            super.onViewRecycled(holder);
        }

        /**
         * With activity null, later recycling skips the pool and loadThumbnail falls back to
         * item.load.
         */
        public void recycleItems() {
            if(activity != null && MainActivity.getTattooThumbCache() != null) {
                MainActivity.getTattooThumbCache().recycleAllItems();
            }
            activity = null;
        }

        /**
         * Returns a copy, so callers cannot change the index's key set.
         */
        public Set<String> getKeywords() {
            return new HashSet<String>(keywordIndex.keySet());
        }

        /**
         * Returns a copy, so the drawer and other callers cannot change the adapter's list.
         */
        public List<CategoryItem> getCategories() {
            return new ArrayList<CategoryItem>(categories);
        }

        /**
         * Works out the category of the first visible cell: a tattoo maps through itemCategories,
         * a header is itself, and no visible cell (position -1) gives null. The listener is told
         * only when this differs from currentCategory. Does nothing until createLayoutManager and
         * setCategoryListener have both run.
         */
        protected void notifyCurrentCategory() {
            if(layoutManager == null || categoryListener == null) {
                return;
            }

            int visiblePosition = layoutManager.findFirstVisibleItemPosition();
            Object visibleItem = visiblePosition >= 0 && visiblePosition < visibleItems.size() ? visibleItems.get(visiblePosition) : null;

            CategoryItem category = null;
            if(visibleItem instanceof ThumbnailLoader) {
                category = itemCategories.get(visibleItem);
            } else if(visibleItem instanceof CategoryItem) {
                category = (CategoryItem)visibleItem;
            }

            if(category != currentCategory) {
                categoryListener.onCategorySelected(category);
                currentCategory = category;
            }
        }

        /**
         * Looks up the position filter stored for this name; -1 when the name is not in the
         * current visible list.
         */
        public int getCategoryPosition(String category) {
            Integer position = categoryPositions.get(category);

            return position != null ? position : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The type follows the entry at this position in visibleItems; an entry of neither
            // kind gives -1.
            if(visibleItems.get(position) instanceof ThumbnailLoader) {
                return VIEW_TYPE_TATTOO;
            } else if(visibleItems.get(position) instanceof CategoryItem) {
                return VIEW_TYPE_CATEGORY;
            }

            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if(viewType == VIEW_TYPE_TATTOO) {
                View view = inflater.inflate(R.layout.tattoo_chooser_tattoo, parent, false);
                holder = new TattooViewHolder(view);
            } else if(viewType == VIEW_TYPE_CATEGORY) {
                View view = inflater.inflate(R.layout.tattoo_chooser_category, parent, false);
                holder = new CategoryViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            int viewType = holder.getItemViewType();
            if(viewType == VIEW_TYPE_TATTOO) {
                bindTattooViewHolder((TattooViewHolder)holder, i);
            } else if(viewType == VIEW_TYPE_CATEGORY) {
                bindCategoryViewHolder((CategoryViewHolder)holder, i);
            }

            notifyCurrentCategory();
        }

        /**
         * Rebuilds visibleItems from items, then categoryPositions, then notifies the grid. A null
         * or empty keyword shows everything. Otherwise each index key that starts with the
         * keyword, both lower-cased with the default locale, adds its tattoos and their
         * categories, and items is walked in order keeping those entries.
         */
        public void filter(String keyword) {
            visibleItems.clear();
            if(keyword == null || keyword.isEmpty()) {
                visibleItems.addAll(items);
            } else {
                // Example: items [A, a1, a2, B, b1] with only b1 tagged "Dragon"; keyword "dr"
                // gives the set {b1, B}. Walking items keeps B and b1, so the visible list is [B,
                // b1] and b1's name maps to position 1.
                Set<Object> visibleSet = new HashSet<Object>();
                String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
                for(Map.Entry<String, Set<Object>> keywordItem : keywordIndex.entrySet()) {
                    if(keywordItem.getKey().toLowerCase(Locale.getDefault()).startsWith(lowerKeyword)) {
                        visibleSet.addAll(keywordItem.getValue());
                    }
                }

                for(Object o : items) {
                    // drop a category header that got no matching tattoos
                    if(o instanceof CategoryItem && !visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof CategoryItem) {
                        visibleItems.remove(visibleItems.size() - 1);
                    }
                    if(visibleSet.contains(o)) {
                        visibleItems.add(o);
                    }
                }

                // A header left at the very end has no tattoos after it, so it is dropped too.
                if(!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof CategoryItem) {
                    visibleItems.remove(visibleItems.size() - 1);
                }
            }

            // Positions are rebuilt after every filter, so they match the current visible list.
            categoryPositions.clear();
            for(int i = 0; i < visibleItems.size(); i++) {
                if(visibleItems.get(i) instanceof TattooSource) {
                    categoryPositions.put(((TattooSource) visibleItems.get(i)).getName(), i);
                }
            }

            notifyDataSetChanged();
        }

        public void setLockPlaceholders(Bitmap placeholderBitmap, GridPictureImageView.SizeObtainer lockSizeObtainer) {
            this.placeholderBitmap = placeholderBitmap;
            this.lockSizeObtainer = lockSizeObtainer;
        }

        public void setTattooClickListener(TattooAdapter.OnTattooClickListener tattooClickListener) {
            this.tattooClickListener = tattooClickListener;
        }

        public void setCategoryListener(TattooAdapter.OnCategorySelectedListener categoryListener) {
            this.categoryListener = categoryListener;
        }

        public GridLayoutManager createLayoutManager(Context context) {
            // Two columns: a header takes both (span 2) and a tattoo one, so a header always
            // starts a new row; a position past the visible list gets 1.
            layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < visibleItems.size() && visibleItems.get(position) instanceof CategoryItem ? 2 : 1;
                }
            });
            return layoutManager;
        }

        /**
         * Position in the visible list, or -1 when the header is filtered out.
         */
        public int indexOfCategory(CategoryItem category) {
            return visibleItems.indexOf(category);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        /**
         * Holds the thumbnail, loading spinner and report button views of one tattoo cell.
         */
        protected static class TattooViewHolder extends RecyclerView.ViewHolder {
            final protected GridPictureImageView thumb;
            final protected ProgressBar loading;
            final protected ImageView reportButton;

            public TattooViewHolder(View itemView) {
                super(itemView);
                thumb = (GridPictureImageView)itemView.findViewById(R.id.tattooChooser_tattooThumb);
                loading = (ProgressBar)itemView.findViewById(R.id.tattooChooser_tattooLoading);
                reportButton = (ImageView)itemView.findViewById(R.id.tattooChooser_tattooReport);
            }
        }

        /**
         * Holds the title, link text and link icon views of one category header.
         */
        protected static class CategoryViewHolder extends RecyclerView.ViewHolder {
            final protected TextView categoryTitle;
            final protected TextFitTextView categoryLink;
            final protected ImageView categoryLinkIcon;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                categoryTitle = (TextView)itemView.findViewById(R.id.tattooChooser_categoryTitle);
                categoryLink = (TextFitTextView)itemView.findViewById(R.id.tattooChooser_categoryLink);
                categoryLinkIcon = (ImageView) itemView.findViewById(R.id.tattooChooser_categoryLinkIcon);
            }
        }

        protected void bindTattooViewHolder(TattooViewHolder holder, int position) {
            // Only tattoo positions reach here, and loadCatalog already treats every tattoo as a
            // TattooSource.
            final TattooSource item = (TattooSource)visibleItems.get(position);

            setViewHeight(holder.itemView, thumbHeight);

            holder.thumb.setLockSizeObtainer(lockSizeObtainer);
            holder.thumb.setNewLabelSizeObtainer(newLabelSizeObtainer);

            // The new-label bitmap is drawn only when the activity says the item needs it, and the
            // lock placeholder only when the item is not available in its category; activity must
            // be non-null here.
            Bitmap newFlagBitmap = activity.needsNewLabel(item) ? thumbPlaceholder : null;
            Bitmap placeholderToUse = activity.isItemAvailable(item, itemCategories.get(item)) ? null : placeholderBitmap;

            // A new listener per bind captures this position's item and passes the category from
            // itemCategories.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(tattooClickListener != null) {
                        tattooClickListener.onTattooSelected(item, itemCategories.get(item));
                    }
                }
            });

            // Unsupported tattoos get no thumbnail. With no thumbnail the spinner shows and a
            // refresh of the entry is requested; when that download finishes, the fragment's
            // listener calls notifyItemChanged and this bind runs again.
            Bitmap thumb = item.isSupported(activity) ? loadThumbnail(item) : null;
            holder.thumb.setBitmaps(thumb, placeholderToUse, newFlagBitmap, item.getLabel());
            holder.loading.setVisibility(thumb == null ? View.VISIBLE : View.GONE);
            if(thumb == null && activity != null) {
                activity.getTattooApp().getExtraTattoosDataManager().refreshEntry(item.getName());
            }

            // Each bind makes a fresh ReportClickListener holding this adapter and item.
            holder.reportButton.setOnClickListener(new ReportClickListener(this, item));
            // Hidden when reporting is off and for ExternalPhotoSource entries.
            holder.reportButton.setVisibility(!showReportButton || item instanceof ExternalPhotoSource ? View.GONE : View.VISIBLE);
        }

        protected void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
            CategoryItem item = (CategoryItem)visibleItems.get(position);

            setViewHeight(holder.itemView, categoryHeight);

            // The title is localized through activity.
            holder.categoryTitle.setText(item.getLocalizedTitle(activity));
            holder.categoryLink.setMaxLines(1);
            holder.categoryLink.setMaxSize(LINK_MAX_SIZE);
            // Makes the anchor built below clickable.
            holder.categoryLink.setMovementMethod(LinkMovementMethod.getInstance());
            // The category link is used as the link target; a null link hides the link and its
            // icon.
            String link = item.getLink();
            boolean isLinkSupported = link != null;
            if(isLinkSupported) {
                // Builds an anchor whose href is the link and whose text is the localized link
                // label, and turns it into a Spanned.
                Spanned linkText = Html.fromHtml(new StringBuilder().append("<a href=\"")
                        .append(link)
                        .append("\">")
                        .append(activity.getString(R.string.tattoo_chooser_link_label))
                        .append("</a>")
                        .toString());
                holder.categoryLink.setText(linkText);
            }
            holder.categoryLink.setVisibility(isLinkSupported ? View.VISIBLE : View.GONE);
            holder.categoryLinkIcon.setVisibility(isLinkSupported ? View.VISIBLE : View.GONE);
        }

        /**
         * Only the height changes; the view already has layout params because it was inflated with
         * its parent.
         */
        private void setViewHeight(View view, int height) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }

        /**
         * Decodes into a reusable pooled bitmap when the pool and work bitmap exist, otherwise via
         * item.load. On any load failure the pooled bitmap goes back to the pool before
         * the fallback. A returned pooled bitmap is given back in onViewRecycled.
         */
        protected Bitmap loadThumbnail(final TattooSource item) {
            if(activity == null || MainActivity.getTattooThumbCache() == null || MainActivity.getTattooBuffer() == null) {
                return item.load(activity);
            }

            Bitmap outputBitmap = MainActivity.getTattooThumbCache().obtainPoolItem();
            // An empty pool (null) also falls back to item.load.
            if(outputBitmap == null) {
                return item.load(activity);
            }

            try {
                // Decodes the stream that item.loadStream opens through this callback into
                // outputBitmap.
                BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
                    @Override
                    public InputStream openBitmapInputStream() throws IOException {
                        return item.loadStream(activity);
                    }
                }, outputBitmap);
            } catch(NotAvailableException e) {
                // NotAvailableException is logged without a stack trace, while any other exception
                // below is logged with one.
                Log.e("TattooChooserDialogFragment", "reusable thumbnail not available");
                MainActivity.getTattooThumbCache().recyclePoolItem(outputBitmap);
                return item.load(activity);
            } catch(Exception e) {
                Log.e("TattooChooserDialogFragment", "loading reusable thumbnail has failed", e);
                MainActivity.getTattooThumbCache().recyclePoolItem(outputBitmap);
                return item.load(activity);
            }

            return outputBitmap;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the window title of the dialog this fragment shows in; requestWindowFeature has
        // to run before the dialog's content is set.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
