/*
 * Shows a grid of users' content photos, loaded page by page and filtered by a category chosen in
 * a spinner, an optional only-mine flag and a sort order. onCreateView restores arguments and
 * saved state, then builds the categories before the adapter, because the first loadPhotos reads
 * the selected category. It then attaches a scroll listener that asks for more ids near the end of
 * the list. loadPhotos fetches ids from the main activity with an offset equal to the number
 * already gathered in loadedIds, then rewrites photoIds in place from that set. Photo picks and
 * app-gallery upload requests go to the host activity through the callback interface; a
 * system-gallery pick comes back through onActivityResult and goes to the tattoo uploader.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooBaseFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Fragment displaying a gallery of users' content photos.
 */
public class UsersContentGalleryFragment extends TattooBaseFragment {
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreateView reads back.
	 */
	protected static final String STATE_LIST_SCROLL_POSITION = "listScrollPosition";
	protected static final String STATE_CATEGORY_POSITION = "categoryPosition";
	protected static final String STATE_SORT_ORDER_INDEX = "sortOrderIndex";
	protected static final String STATE_ONLY_MINE = "onlyMine";
	protected static final String STATE_IDS = "ids";

	protected static final int GRID_COLUMN_COUNT = 2;
	/**
	 * Number of ids requested per loadPhotos call; the offset sent with it is loadedIds.size(), so
	 * after two full pages the next request starts at 100.
	 */
	protected static final int PAGE_SIZE = 50;
	/**
	 * loadPhotos replaces this id with null before querying.
	 */
	public static final int ALL_CATEGORY_ID = 1024;		// Id of the locally added "All" category
	public static final String ARG_DEFAULT_ONLY_MINE = "defaultOnlyMine";
	/**
	 * Request code that onActivityResult matches to recognize the system-gallery pick started by
	 * pickImageFromGallery.
	 */
	protected static final int REQUEST_PICK_IMAGE = 528;

	/**
	 * Argument keys read in onCreateView; saved state overrides the sort order and only-mine
	 * defaults, but hideUpload is read only from the arguments.
	 */
	public static final String ARG_DEFAULT_SORT_ORDER_INDEX = "defaultSortOrderIndex";
	public static final String ARG_HIDE_UPLOAD = "hideUpload";

	/**
	 * Picasso tag passed to the thumb adapter and used for category-icon loads, so onDestroyView
	 * cancels both with one cancelTag call.
	 */
	public static final String GALLERY_TAG = "UsersContentGallery";

    /** Enum containing possible sorting options for photo list
     */
    enum SortOrder {
        /**
         * Constant order is the index space for sortOrderIndex and ARG_DEFAULT_SORT_ORDER_INDEX: 0
         * is MOST_POPULAR, 1 is MOST_RECENT, 2 is RANDOM_ORDER.
         */
        MOST_POPULAR(R.string.users_content_sort_popular),
        MOST_RECENT(R.string.users_content_sort_recent),
        RANDOM_ORDER(R.string.users_content_sort_random);

        SortOrder(int nameStringRes) {
            this.nameStringRes = nameStringRes;
        }

        public final int nameStringRes;

        /**
         * Set from nameStringRes in onCreateView and stored on the shared enum constant, so every
         * fragment instance sees the same label; it is null before the first setLabel.
         */
        private String name;

        public void setLabel(String label) {
            name = label;
        }

        /**
         * A negative result puts item1 first. MOST_POPULAR puts featured photos first, then higher
         * like counts. MOST_RECENT orders publish datetimes as strings, highest text first, and
         * skips the featured step. RANDOM_ORDER returns 0 for every pair.
         */
        public int compare(UsersContentPhoto item1, UsersContentPhoto item2) {
            int result = compareFeatured(item1, item2);
            switch (this) {
                case MOST_POPULAR:
                    return result == 0 ? Integer.valueOf(item2.getLikesCount()).compareTo(item1.getLikesCount()) : result;
                case MOST_RECENT:
                    return item2.getPublishDatetime().compareTo(item1.getPublishDatetime());
            }
            return 0;
        }

        /**
         * Returns -1 when only item1 is featured (0 - 1), 1 when only item2 is, and 0 when both or
         * neither are, so featured photos sort ahead.
         */
        protected int compareFeatured(UsersContentPhoto item1, UsersContentPhoto item2) {
            int item1Value = item1.isFeatured() ? 1 : 0;
            int item2Value = item2.isFeatured() ? 1 : 0;
            return item2Value - item1Value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * This interface should be implemented by classes which are parents of this fragment
     *
     */
    public interface OnUsersContentGalleryActionSelectedCallback {
        /**
         * This method is called when photo is selected
         * @param fragment calling fragment
         * @param photoIds ids of photos in adapter
         * @param index index of photo in adapter
         */
        public void onPhotoSelected(UsersContentGalleryFragment fragment, List<Integer> photoIds, int index);
        /**
         * Called when the upload dialog is confirmed with any source other than index 0; the
         * preselected index 1 leads here.
         */
        public void onUploadRequested(UsersContentGalleryFragment fragment);
    }

	/**
	 * Set in onAttach by casting the host activity; the click handlers call it directly.
	 */
	protected OnUsersContentGalleryActionSelectedCallback callback;

	protected ViewGroup mainLayout;
	protected GridView gridView;
	protected ViewGroup categoryLayout;
	protected Spinner categorySpinner;
	protected View uploadButton;
	/**
	 * Database categories with the local All entry inserted at index 0; selectedCategoryIndex
	 * indexes this list.
	 */
	protected List<UsersContentCategory> categories;
	/**
	 * SortOrder.values() captured in onCreateView; getSortOrder indexes it with sortOrderIndex.
	 */
	protected SortOrder[] sortOrders;

	protected int sortOrderIndex;
	protected int selectedCategoryIndex;
	protected boolean onlyMine;
	/**
	 * Ids shown by the grid, in load order. loadPhotos clears and refills this same list object
	 * instead of replacing it, so the reference handed to the adapter constructor and to
	 * onPhotoSelected keeps pointing at the live list.
	 */
	protected ArrayList<Integer> photoIds = new ArrayList<>();
	/**
	 * Every id fetched for the current category and filters. The set drops duplicates from
	 * overlapping pages and keeps insertion order, and its size is the offset of the next page.
	 */
	protected LinkedHashSet<Integer> loadedIds = new LinkedHashSet<>();
	/**
	 * True after a load adds no new id, which stops the scroll listener from loading more; cleared
	 * when the category changes.
	 */
	protected boolean endReached;
	/**
	 * First visible grid position from saved state; applied only when the list is long enough.
	 */
	protected int scrollPosition;

	protected Bitmap defaultThumbBitmap;
	protected Picasso picasso;
	protected UsersContentThumbAdapter photoAdapter;
    protected AlertDialog uploadSourceDialog;
    /**
     * 0 picks from the system gallery and any other value asks the host activity; reset to 1 each
     * time the upload button is pressed.
     */
    protected int uploadSourceIndex;
    protected AlertDialog infoDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnUsersContentGalleryActionSelectedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentGalleryActionSelectedCallback");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.users_content_gallery, container, false);
		mainLayout = (ViewGroup) result.findViewById(R.id.usersContent_mainLayout);

		// Arguments supply defaults; saved state below overrides them after a recreation.
		if (getArguments() != null) {
			sortOrderIndex = getArguments().getInt(ARG_DEFAULT_SORT_ORDER_INDEX, 0);
			onlyMine = getArguments().getBoolean(ARG_DEFAULT_ONLY_MINE, false);
		}

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(STATE_LIST_SCROLL_POSITION, 0);
			// The value already set (from arguments, or 0) is the fallback when the key is absent.
			sortOrderIndex = savedInstanceState.getInt(STATE_SORT_ORDER_INDEX, sortOrderIndex);
			onlyMine = savedInstanceState.getBoolean(STATE_ONLY_MINE, onlyMine);
			if (savedInstanceState.containsKey(STATE_IDS)) {
				// A restored id list is not empty, so initAdapter skips the initial load. The next
				// page starts after the restored ids.
				photoIds = savedInstanceState.getIntegerArrayList(STATE_IDS);
				loadedIds.addAll(photoIds);
			}
			selectedCategoryIndex = savedInstanceState.getInt(STATE_CATEGORY_POSITION, 0);
		}
		sortOrders = SortOrder.values();
        // Labels are read from resources on every view creation, so toString uses the current
        // configuration's strings.
        for (SortOrder sortOrder : SortOrder.values()) {
            sortOrder.setLabel(getString(sortOrder.nameStringRes));
        }

		gridView = (GridView) result.findViewById(R.id.usersContent_gallery);
        // The gap between rows is 1% of the display height: a 1920 px tall display gives 19 px
        // (19.2 truncated).
        int verticalSpacing = (int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f);
        gridView.setVerticalSpacing(verticalSpacing);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Passes the live photoIds list together with the clicked position.
                callback.onPhotoSelected(UsersContentGalleryFragment.this, photoIds, position);
            }
		});

		uploadButton = result.findViewById(R.id.usersContent_upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				String[] items = new String[] {
						getString(R.string.users_content_upload_system_gallery),
						getString(R.string.users_content_upload_app_gallery)
                };
				// Preselects the second entry (app gallery) each time the dialog opens; the choice
				// listener records any change until OK is pressed.
				uploadSourceIndex = 1;
                uploadSourceDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.users_content_upload_title)
				.setSingleChoiceItems(items, uploadSourceIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadSourceIndex = which;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (uploadSourceIndex == 0) {
							pickImageFromGallery();
						} else {
							callback.onUploadRequested(UsersContentGalleryFragment.this);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null)
                        .show();
			}
		});

		// Upload is hidden when the hideUpload argument is true or the app is not in debug mode;
		// INVISIBLE keeps the button's space in the layout.
		boolean isHideUpload = getArguments() != null && getArguments().getBoolean(ARG_HIDE_UPLOAD);
		isHideUpload |= !getTattooApp().isDebugMode();
		uploadButton.setVisibility(isHideUpload ? View.INVISIBLE : View.VISIBLE);

        // Picasso must be set before initCategories and initAdapter, which both hand it on.
        defaultThumbBitmap = getMainActivity().getDefaultThumb();
        picasso = getMainActivity().getPicasso();

		// Must run before initAdapter: an empty photoIds makes initAdapter call loadPhotos, which
		// reads categories.get(selectedCategoryIndex).
		initCategories(result);

		initAdapter();

		// Skips a restored position past the end, such as position 60 when only 50 ids were
		// restored.
		if (scrollPosition < photoAdapter.getCount()) {
			gridView.setSelection(scrollPosition);
		}
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible item is within 25 of the end: with 50
                // ids, first visible 20 and 6 visible, 20 + 6 + 25 = 51 > 50 triggers loadPhotos.
                if (!endReached && firstVisibleItem + visibleItemCount + 25 > photoIds.size()) {
                    loadPhotos();
                }
            }
        });
		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (defaultThumbBitmap != null) {
			defaultThumbBitmap = null;
		}
		if (photoAdapter != null) {
			// Thumbs are recycled before the adapter is detached from the grid below.
			photoAdapter.recycleThumbs();
		}
		if (gridView != null) {
			gridView.setAdapter(null);
		}
        if (picasso != null) {
            picasso.cancelTag(GALLERY_TAG);
            picasso = null;
        }
        // Either dialog is null until it is first shown; the catch absorbs that along with any
        // failure to dismiss.
        try {
            uploadSourceDialog.dismiss();
        } catch (Throwable e) {
            // NO-OP
        }
        try {
            infoDialog.dismiss();
        } catch (Throwable e) {
            // NO-OP
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only once the view exists; the id list is saved so a recreation shows it again
		// without the initial load.
		if (gridView != null) {
			outState.putInt(STATE_LIST_SCROLL_POSITION, getScrollPosition());
			outState.putIntegerArrayList(STATE_IDS, photoIds);
			outState.putInt(STATE_SORT_ORDER_INDEX, sortOrderIndex);
			outState.putBoolean(STATE_ONLY_MINE, onlyMine);
		}
		if (categorySpinner != null) {
			// The position counts the All entry at index 0.
			outState.putInt(STATE_CATEGORY_POSITION, categorySpinner.getSelectedItemPosition());
		}
	}

	/**
	 * The thumb is 45% of the screen width wide and 85% of that tall, both truncated: a 1080 px
	 * wide screen gives 486 x 413.
	 */
	protected Point getThumbSize() {
		int width = (int) (0.45f * getResources().getDisplayMetrics().widthPixels);
		return new Point(width, (int) (width * 0.85f));
	}

	protected void initAdapter() {
		// An empty list means nothing was restored, so the first page loads now; photoAdapter is
		// still null at that point, so loadPhotos skips notifyDataSetChanged and the adapter is
		// then created over the filled list.
		if (photoIds.isEmpty()) {
			loadPhotos();
		}
		// An adapter left from an earlier view of this fragment instance is reused; setAdapter
		// below attaches it to the new grid either way.
		if (photoAdapter == null) {
			// Thumb size based on screen width
			Point thumbSize = getThumbSize();
			photoAdapter = new UsersContentThumbAdapter(getMainActivity(), thumbSize, defaultThumbBitmap, picasso, GALLERY_TAG, photoIds);
		}
		gridView.setAdapter(photoAdapter);
	}

	protected int getScrollPosition() {
		if (gridView != null) {
			return gridView.getFirstVisiblePosition();
		} else {
			return 0;
		}
	}

	protected void pickImageFromGallery() {
        // Wrapped in a Runnable so it can run at once or after the one-time info dialog is
        // acknowledged.
        final Runnable pickAction = new Runnable() {
            @Override
            public void run() {
                getMainActivity().pickFromGallery(REQUEST_PICK_IMAGE, UsersContentGalleryFragment.this);
            }
        };
        // The info dialog appears until OK is pressed once; Cancel leaves the flag unset, so the
        // dialog shows again next time.
        if (UsageManager.isUsersContentSystemGalleryDialogShowed(getActivity())) {
			pickAction.run();
        } else {
            infoDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.users_content_upload_system_gallery_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UsageManager.setUsersContentSystemGalleryDialogShowed(getActivity(), true);
                            pickAction.run();
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri resultUri = (resultIntent != null ? resultIntent.getData() : null);
            if (resultUri != null) {
                // Tries to turn the returned URI into a file URI; if no path is found or the
                // lookup throws, the original URI is uploaded.
                try {
                    String filename = FileHelper.getPathFromUri(getContext(), resultUri);
                    if (filename != null) {
                        resultUri = Uri.fromFile(new File(filename));
                    }
                } catch (Throwable t) {
                    Log.e("UCGalleryFragment", "Could not obtain path from uri", t);
                }
                // When getMainActivity() returns null, nothing is uploaded.
                if (getMainActivity() != null) {
                    getMainActivity().getTattooUploader().upload(resultUri, false, new TattooUploader.UploadCallback() {
                        @Override
                        public void onUploadSuccess(TattooUploader uploader) {
                            Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onUploadFailure(TattooUploader uploader, boolean cancel) {
                            // A cancelled upload shows no error toast.
                            if (!cancel) {
                                Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

	/**
	 * Loads the next page of photo ids for the current category and sort order
	 * (optionally limited to the local user's photos) and appends them to the list.
	 */
	protected void loadPhotos() {
		// Clearing first and refilling from loadedIds below keeps photoIds equal to the full
		// ordered set, not just the new page.
		photoIds.clear();
		List<Integer> photos = new ArrayList<>();

		SortOrder sortOrder = getSortOrder();
		// selectedCategoryIndex must be a valid index into categories, which holds at least the
		// All entry once initCategories has run.
		Integer categoryId = categories.get(selectedCategoryIndex).getId();
		if (categoryId == ALL_CATEGORY_ID) {
			categoryId = null;
		}
		String userHash = null;
		// With onlyMine, the filter sent is the SHA-256 hash of the local author id rather than
		// the id itself.
		if (onlyMine) {
			try {
				String localUserId = getTattooApp().getUsersContentDatabase().getLocalAuthor();
				userHash = localUserId != null ? HashHelper.calculateSHA256(localUserId) : "";
			} catch (Throwable t) {
				Log.e("UCGalleryFragment", "Error while getting local user hash", t);
			}
		}
		if (sortOrder == SortOrder.MOST_POPULAR) {
			photos = getMainActivity().getPopularPhotosIds(categoryId, userHash, loadedIds.size(), PAGE_SIZE);
		} else if (sortOrder == SortOrder.MOST_RECENT) {
			photos = getMainActivity().getRecentPhotosIds(categoryId, userHash, loadedIds.size(), PAGE_SIZE);
		} else {
			throw new RuntimeException("SortOrder=" + sortOrder + " is not supported by updateData");
		}

        // endReached is set when the set does not grow: an empty page, or a page whose ids were
        // all loaded before, leaves the size unchanged and stops further scroll-triggered loads.
        int beforeSize = loadedIds.size();
		loadedIds.addAll(photos);
        photoIds.addAll(loadedIds);
		endReached = beforeSize == loadedIds.size();
		// The adapter is null during the first load called from initAdapter.
		if (photoAdapter != null) {
			photoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the category spinner with categories from the local database, preceded by the "All" category.
	 * @param rootView
	 */
	protected void initCategories(View rootView) {
		categoryLayout = (ViewGroup) rootView.findViewById(R.id.usersContent_categoryLayout);
		categorySpinner = (Spinner) rootView.findViewById(R.id.usersContent_category);

        try {
            // The database list must accept add(0, ...), since All is inserted into it; if the
            // read fails, a fresh list ends up holding only All.
            categories = getTattooApp().getUsersContentDatabase().getCategories();
        } catch (Throwable t) {
            Log.e("UCGalleryFragment", "Error while getting categories", t);
            categories = new ArrayList<>();
        }
		// Inserting at 0 shifts every database category up by one, so spinner position 0 is All.
		categories.add(0,  new UsersContentCategory(ALL_CATEGORY_ID, "All"));
		CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, categories, categorySpinner, picasso);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The guard ignores a callback for the position already selected, such as the one
				// for the restored selection, so restored pages are not reloaded.
				if (position != selectedCategoryIndex) {
					selectedCategoryIndex = position;
					// Clearing loadedIds resets the page offset to 0, and resetting endReached
					// lets scrolling load again.
					loadedIds.clear();
					endReached = false;
					// Posted, so the jump to the top runs after loadPhotos below has refreshed the
					// list.
					gridView.post(new Runnable() {
						@Override
                        public void run() {
							gridView.requestFocusFromTouch();
							gridView.setSelection(0);
						}
					});
					loadPhotos();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
			}

		});
		categorySpinner.setAdapter(adapter);
		categorySpinner.setSelection(selectedCategoryIndex);
	}

	/**
	 * Index 0 is the All entry inserted by initCategories.
	 */
	protected int getDefaultCategoryIndex() {
		return 0;
	}

	/**
	 * Class used to display categories in the spinner
	 *
	 */
	protected static class CategorySpinnerAdapter extends ArrayAdapter<UsersContentCategory> {

		protected LayoutInflater inflater;
		/**
		 * Used to mark the spinner's current selection as checked in each drop-down row.
		 */
		protected Spinner spinner;
		protected Picasso picasso;

		public CategorySpinnerAdapter(Context context, int resource, List<UsersContentCategory> objects, Spinner spinner, Picasso picasso) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			this.spinner = spinner;
			this.picasso = picasso;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			if (result == null) {
				// Inflated without a parent; a recycled convertView is reused as is.
				result = inflater.inflate(R.layout.users_content_category_dropdown_item, null);
			}
			CheckedTextView text = (CheckedTextView) result.findViewById(R.id.usersContentCategory_text);
			ImageView image = (ImageView) result.findViewById(R.id.usersContentCategory_image);
			UsersContentCategory category = getItem(position);
			text.setText(category.getName());
			text.setChecked(spinner.getSelectedItemPosition() == position);
			String iconUrl = UsersContentDownloadingService.buildCategoryIconUrl((TattooLibraryApp) getContext().getApplicationContext(), category.getId());

			// Cleared before the Picasso load so a recycled row does not show the previous
			// category's icon while the new one loads.
			image.setImageBitmap(null);
			picasso.load(iconUrl).tag(UsersContentGalleryFragment.GALLERY_TAG).into(image);

			return result;
		}
	}

    protected UsersContentGalleryFragment.SortOrder getSortOrder() {
        // Any out-of-range index, such as 5 from an argument, falls back to MOST_POPULAR;
        // sortOrders is set in onCreateView before the first call.
        if (sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length) {
            return sortOrders[sortOrderIndex];
        } else {
            return UsersContentGalleryFragment.SortOrder.MOST_POPULAR;
        }
    }
}
