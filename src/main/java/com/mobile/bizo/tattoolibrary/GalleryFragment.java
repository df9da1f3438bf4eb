/*
 * Shows the saved photos as a grid of square thumbnails and reports a tapped photo to the host
 * activity through OnGalleryCallback. setupGrid reloads the photo list, clears the old adapter and
 * pooled bitmaps, and installs a new adapter that gets thumbnails from a BitmapLoader stored on
 * the main activity. Thumbnails load asynchronously, and each row's holder keeps the position it
 * currently shows so that late results for a reused row are dropped. The first visible position is
 * saved in the instance state and updated on each tap, and each grid rebuild restores it. onAttach
 * must succeed before any tap, because it sets the callback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.mobile.bizo.tattoolibrary.PhotoSettings.TimedUri;

import java.util.List;

public class GalleryFragment extends TattooBaseFragment {
    /**
     * Bundle key for the first visible grid position; onSaveInstanceState writes it and
     * onCreateView reads it.
     */
    private static final String SCROLL_POSITION_KEY = "listScrollPosition";
    
    /** Callback invoked when user selects a photo. */
    public interface OnGalleryCallback {
        /**
         * Callback invoked when user selects a photo.
         * 
         * @param galleryFragment Fragment firing the callback.
         * @param photoList List of all photos available in gallery.
         * @param selectedPhotoIndex Index of photo selected by user.
         */
        void onPhotoSelected(GalleryFragment galleryFragment, List<TimedUri> photoList, int selectedPhotoIndex);
    }

    private static final int COLUMN_COUNT = 24;
    
    private GridView gridView;
    private OnGalleryCallback callback;
    private GalleryAdapter adapter;
    private BitmapPool bitmapPool;
    /**
     * Index of the first visible photo. setupGrid restores it only while it is still below the
     * photo count.
     */
    private int scrollPosition;
    
    /** Photo list managed by this fragment - updated when setupGrid() is called. */
    protected List<TimedUri> photos;
    
    private void loadPhotos() {
        photos = PhotoSettings.listTattoos(getContext());
    }
    
    /**
     * Binds each TimedUri to a square GalleryImageView cell. It shows a cached thumbnail at once,
     * or starts an asynchronous load into the row's pooled bitmap.
     */
    private static class GalleryAdapter extends ArrayAdapter<TimedUri> {

        /**
         * Per-row state. pooledBitmap is taken once when the row view is first inflated and stays
         * with that view while it is reused. position is rewritten on every bind, so pending loads
         * can tell whether the row still shows their item.
         */
        private static class ViewHolder {
            public final GalleryImageView imageView;
            public final Bitmap pooledBitmap;
            private int position;

            public ViewHolder(GalleryImageView imageView, Bitmap pooledBitmap, int position) {
                this.imageView = imageView;
                this.pooledBitmap = pooledBitmap;
                this.position = position;
            }

            public int getPosition() {
                return position;
            }

            public void setPosition(int position) {
                this.position = position;
            }
        }

        private LayoutInflater inflater;
        private BitmapLoader imageCache;
        private BitmapPool bitmapPool;
        private int thumbnailSize;
        private Activity activity;
        private int rowLayoutId;
        private int imageViewId;
        
        public GalleryAdapter(Activity activity, int rowLayoutId,
                int imageViewId, int thumbnailSize,
                List<TimedUri> photos, BitmapLoader imageCache, BitmapPool bitmapPool) {
            super(activity, rowLayoutId, photos);
            
            this.activity = activity;
            this.rowLayoutId = rowLayoutId;
            this.imageViewId = imageViewId;
            this.thumbnailSize = thumbnailSize;
            this.imageCache = imageCache;
            this.bitmapPool = bitmapPool;
            this.inflater = LayoutInflater.from(activity);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TimedUri photoItem = getItem(position);
            final GalleryImageView imageView;
            final ViewHolder viewHolder;
            
            if (convertView == null) {
                convertView = inflater.inflate(rowLayoutId, null);
                
                imageView = (GalleryImageView)convertView.findViewById(imageViewId);
                
                // A pool item is taken only for newly inflated rows. Reused rows keep the bitmap
                // they already own, and without a pool the loader gets null.
                viewHolder = new ViewHolder(imageView, bitmapPool != null ? bitmapPool.obtainPoolItem() : null, position);
                convertView.setTag(viewHolder);
            } else {
                
                viewHolder = (ViewHolder)convertView.getTag();
                imageView = viewHolder.imageView;
            }
            
            // Every cell is forced to a thumbnailSize square, whatever the row layout declares.
            convertView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
            viewHolder.setPosition(position);
            

            // On a cache miss the image is cleared first, so a reused row does not keep showing
            // the previous item's thumbnail while the new one loads.
            Bitmap cachedBitmap = imageCache.getCachedBitmap(photoItem.uri);
            
            if(cachedBitmap != null) {
                imageView.setThumbBitmap(cachedBitmap);
            } else {
                imageView.setThumbBitmap(null);
                imageCache.loadUri(photoItem.uri, viewHolder.pooledBitmap, new BitmapLoader.LoadCallback() {
                    
                    // Compares the holder's current position with the one captured for this load.
                    // For example, if a row was bound to item 3 and is then reused for item 15,
                    // the load for 3 is stale.
                    private boolean isStale() {
                        return viewHolder.getPosition() != position;
                    }
                    
                    @Override
                    public boolean shouldLoad(Object loader) {
                        // Lets the loader skip work for rows that were rebound before the load
                        // started.
                        return !isStale();
                    }
                    
                    @Override
                    public void onLoaded(Object loader, final Bitmap bitmap) {
                        // Staleness is checked again on the UI thread, because the row can be
                        // rebound between the end of the load and the moment the runnable runs.
                        activity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                if(isStale()) {
                                    return;
                                }
                                
                                viewHolder.imageView.setThumbBitmap(bitmap);
                            }
                        });
                    }
                    
                    // On error the cell keeps the null thumbnail that was set before loading.
                    @Override
                    public void onError(Object loader, Exception et) {
                    }
                });
            }
            
            return convertView;
        }
    }
    
    /**
     * Reuses the loader stored on the main activity, so it survives grid rebuilds. A new one is
     * created and stored only when none exists. It is pool-backed when both the bitmap pool and
     * the tattoo buffer exist; otherwise it is a memory-sized BitmapLoader with its own
     * sample-size rule.
     */
    private synchronized BitmapLoader getImageCache() {
        BitmapLoader imageCache = getMainActivity().getBitmapLoader();

        if (imageCache == null) {
            //Try getting a reusable imageCache
            Bitmap workBitmap = MainActivity.getTattooBuffer();

            if (bitmapPool != null && workBitmap != null) {
                imageCache = new BitmapPoolLoader(getActivity(), workBitmap);
            } else {
                int memoryClass = ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

                // The cache gets an eighth of the memory class in MB, with a floor of 5. For
                // example, 128 gives 16 MB, while 32 gives 4, which is raised to 5.
                final int cacheSizeMB = Math.max(5, memoryClass / 8);
                final int MB = 1024 * 1024;

                imageCache = new BitmapLoader(getActivity(), cacheSizeMB * MB);
                final int maxSize = Math.min(300, getThumbnailSize());
                // A twenty-fifth of the cache's bytes, for example 16 MB / 25 ≈ 671,089. The
                // sample-size rule below compares it with width*4*height, so it acts as a
                // per-bitmap byte budget.
                final float maxPixels = (cacheSizeMB * MB) * 1.0f / 25;
                imageCache.setSampleSizeCalculator(new BitmapLoader.SampleSizeCalculator() {
                    private double log2(double x) {
                        return Math.log(x) / Math.log(2);
                    }

                    // Worked example with a 4000x3000 photo, maxSize 300 and maxPixels ≈ 671,089.
                    // The first term is sqrt(13.33*10) ≈ 11.5, log2 ≈ 3.53, floored to 3, giving
                    // 8. The second is sqrt(48,000,000/671,089) ≈ 8.46, log2 ≈ 3.08, ceiled to 4,
                    // giving 16. The result is 16.
                    @Override
                    public int getSampleSize(int originalWidth, int originalHeight) {
                        // Power-of-two sample size: the larger of the one keeping the thumbnail
                        // at least maxSize and the one fitting the decoded ARGB bitmap in maxPixels bytes
                        return Math.max(
                                Math.max(1, (int)Math.pow(2, Math.floor(log2(Math.sqrt(originalWidth * 1.0 / maxSize * originalHeight / maxSize)))))
                                ,
                                Math.max(1, (int)Math.pow(2, Math.ceil(log2(Math.sqrt(originalWidth * 4 * originalHeight / maxPixels))))));
                    }
                });
            }
            getMainActivity().setBitmapLoader(imageCache);
        }

        return imageCache;
    }
    
    /**
     * Side of a square cell. In portrait it is the smaller of a third of the width and the height
     * divided by 5.5; in landscape the two divisors swap. For example, 1080x1920 gives min(360,
     * 349.09), which is 349. width / 3 is integer division.
     */
    private int getThumbnailSize() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        
        if (width < height) {
            return (int)(Math.min(width / 3, height / 5.5));
        } else {
            return (int)(Math.min(width / 5.5, height / 3));
        }
    }
    
    /**
     * Overridable hooks, together with the next two, that let subclasses supply other layouts and
     * view ids.
     */
    protected int getRowLayoutId() {
        return R.layout.gallery_row_layout;
    }
    
    protected int getImageViewId() {
        return R.id.imageView1;
    }
    
    protected int getLayoutId() {
        return R.layout.gallery_layout;
    }
    
    /** Refresh gallery with listed photos. */
    public void refresh() {
        // Does nothing until onCreateView has set gridView.
        if(gridView != null) {
            setupGrid();
        }
    }
    
    /**
     * clearGrid runs before the new adapter is built. It releases all pooled bitmaps, and rows
     * inflated by the new adapter then take fresh pool items. An empty list still gets an empty
     * adapter after the toast.
     */
    private synchronized void setupGrid() {
        loadPhotos();
        
        if (photos.isEmpty()) {
            showNoPhotosMessage();
        }
        
        clearGrid();
        
        adapter = new GalleryAdapter(getActivity(), getRowLayoutId(),
                getImageViewId(), getThumbnailSize(), photos, 
                getImageCache(), bitmapPool);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An entry with a null uri shows a toast instead of calling back. In both cases
                // the scroll position is recorded for the next rebuild.
                if (photos.get(position).uri != null) {
                    callback.onPhotoSelected(GalleryFragment.this, photos, position);
                } else {
                    Toast.makeText(getActivity(), R.string.gallery_missing_photo, Toast.LENGTH_SHORT).show();
                }
                scrollPosition = getScrollPosition();
            }
        });

        // A saved position past a shorter list is ignored. For example, position 40 with 30 photos
        // is skipped, and the grid opens at the top.
        if (scrollPosition < photos.size()) {
            gridView.setSelection(scrollPosition);
        }
    }
    
    private int getScrollPosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : 0;
    }
    
    private void showNoPhotosMessage() {
        Toast.makeText(getActivity(), R.string.gallery_no_photos, Toast.LENGTH_LONG).show();
    }

    /**
     * The adapter is detached before the pooled bitmaps are released, so no bound row is left
     * attached to the grid when its bitmap is recycled.
     */
    protected void clearGrid() {
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (bitmapPool !=null) {
            bitmapPool.recycleAllItems();
        }
    }
 
    public GalleryFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the host does not implement OnGalleryCallback.
        try {
            callback = (OnGalleryCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGalleryCallback");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }
    
    protected GridView findGridView(View view) {
        return (GridView)view.findViewById(R.id.galleryView);
    }
    
    protected ViewGroup findAdLayout(View view) {
        return (ViewGroup)view.findViewById(R.id.adLayout);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        
        gridView = findGridView(view);
        // The column width matches the square layout params set in getView.
        gridView.setColumnWidth(getThumbnailSize());
        
        // Restored before setupGrid, which is the step that applies it.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        }

        showAdBanner(
                getTattooApp().getGalleryNativePlacement(), 
                getTattooApp().getFacebookBannerId(), 
                getTattooApp().getGalleryGoogleBannerId(),
                findAdLayout(view), true);
        
        // Must be fetched before setupGrid, because both the adapter's row bitmaps and
        // getImageCache's choice of loader depend on it.
        bitmapPool = getMainActivity().getSmallThumbCache();

        setupGrid();
        
        return view;
    }
    
   
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Releases the pooled thumbnails with the view. The loader stays stored on the main
        // activity.
        clearGrid();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if(gridView != null) {
            outState.putInt(SCROLL_POSITION_KEY, getScrollPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
    }
}
