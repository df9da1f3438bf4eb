/*
 * Shows one author's ranking profile: photo, name, photo count, like count and a grid of
 * thumbnails for that author's photo ids as read from the users-content database. A tap on a
 * thumbnail is passed to the host activity with the full id list and the tapped position. The
 * grid's first visible position survives view recreation through a field and instance-state
 * saving. onDestroyView frees the default thumbnail, the adapter's thumbs and pending Picasso
 * loads tagged with TAG.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooBaseFragment;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UsersContentRankingProfileFragment extends TattooBaseFragment {
    /**
     * Also used as the Picasso request tag, which lets onDestroyView cancel just this fragment's
     * loads.
     */
    public static final String TAG = "UsersContentRankingProfile";
    /**
     * The arguments must hold a Serializable UsersContentAuthor under this key before onCreateView
     * runs; it is read without a null check.
     */
    public static final String ARG_AUTHOR = "author";
    protected static final String KEY_SCROLL_POSITION = "listScrollPosition";

    protected static final int GRID_COLUMNS = 2;

    protected GridView galleryGrid;
    protected ImageView photoView;
    protected TextFitTextView nameView, photosCountView, likesView;

    protected OnUsersContentRankingProfileActionSelectedCallback callback;

    protected Picasso picasso;

    protected Bitmap defaultThumb;

    /**
     * Grid positions are indices into this list, which is also what the host receives on a tap.
     */
    protected List<Integer> photos;
    protected UsersContentThumbAdapter adapter;

    /**
     * First visible grid position, either restored from saved state or kept by onDestroyView for
     * the next view.
     */
    protected int scrollPosition;

    /**
     * On a database error the list becomes empty, so the grid shows nothing and the count reads 0
     * instead of failing the view.
     */
    protected void loadPhotos(UsersContentAuthor author) {
        try {
            photos = getTattooApp().getUsersContentDatabase().getPhotoIdsByLikes(false, false, null, author.getId(), null, null, null);
        } catch (Throwable e) {
            Log.e("UsersContentRankingProfileFragment", "Error while getting photos", e);
            photos = new ArrayList<Integer>();
        }

        Point thumbSize = getThumbnailSize();
        adapter = new UsersContentThumbAdapter(getMainActivity(),
                thumbSize,
                defaultThumb,
                picasso,
                TAG,
                photos);

        galleryGrid.setAdapter(adapter);
    }

    /**
     * Width is 45% of the screen width and height is 85% of that width; for a 1080 px wide screen
     * the result is 486 x 413.
     */
    protected Point getThumbnailSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int thumbnailWidth = (int) (metrics.widthPixels * 0.45f);

        return new Point(thumbnailWidth, (int) (thumbnailWidth * 0.85f));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time with a clear message if the host activity does not implement
            // the callback, rather than later on the first tap.
            callback = (OnUsersContentRankingProfileActionSelectedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingProfileActionSelectedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_content_ranking_profile, container, false);

        if (savedInstanceState != null) {
            // Defaults to 0 when the bundle lacks the key, which happens when state was saved
            // before any view existed.
            scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0);
        }

        UsersContentAuthor author = (UsersContentAuthor) getArguments().getSerializable(ARG_AUTHOR);

        photoView = (ImageView) view.findViewById(R.id.usersContentRankingProfile_photo);
        nameView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_name);
        photosCountView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_photos);
        likesView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_likes);
        galleryGrid = (GridView) view.findViewById(R.id.usersContentRankingProfile_gallery);

        // Vertical spacing of 1% of the display height
        galleryGrid.setVerticalSpacing((int)(getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));

        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                callback.onPhotoSelected(UsersContentRankingProfileFragment.this, photos, pos);
            }
        });

        // Decoded again on each view creation, because onDestroyView recycles the previous bitmap.
        defaultThumb = BitmapFactory.decodeResource(getResources(),
                R.drawable.users_content_default_thumb);
        picasso = getMainActivity().getPicasso();

        // Load the author's photos
        loadPhotos(author);

        // Scroll to previous position
        if (scrollPosition < adapter.getCount()) {
            // Skips a saved position beyond the current list, so if 10 was saved but only 4 photos
            // load, the grid stays at the top.
            galleryGrid.setSelection(scrollPosition);
        }

        int defaultResId = R.drawable.users_content_ranking_default_photo;
        // The same drawable serves as placeholder while loading and as fallback on error, such as
        // a missing photo URL.
        picasso.load(author.getPhotoUrl()).placeholder(defaultResId).error(defaultResId).into(photoView);
        nameView.setText(author.getName());
        nameView.setMaxLines(2);
        nameView.setFitOnlyHeight(true);

        // Counts the loaded list, so it shows 0 after a load error rather than a stored total.
        photosCountView.setText(getString(R.string.users_content_ranking_profile_photos) + ": " + photos.size());
        likesView.setText(getString(R.string.users_content_ranking_profile_likes) + ": " + author.getLikes());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Kept before the adapter is cleared, so a new view can scroll back to where this one was.
        scrollPosition = getScrollPosition();

        if (defaultThumb != null) {
            defaultThumb.recycle();
            defaultThumb = null;
        }

        if (adapter != null) {
            // Thumbs are recycled before the adapter is detached from the grid.
            adapter.recycleThumbs();
        }

        if (galleryGrid != null) {
            galleryGrid.setAdapter(null);
        }

        if (picasso != null) {
            // Stops pending thumbnail and photo loads so none deliver into views that are gone;
            // the next view fetches Picasso again.
            picasso.cancelTag(TAG);
            picasso = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the first view there is no position to save, and a restore then falls back to 0.
        // While the view is destroyed, the position kept in onDestroyView is saved.
        if (galleryGrid != null) {
            outState.putInt(KEY_SCROLL_POSITION, getScrollPosition());
        }
    }

    protected int getScrollPosition() {
        // Reads the live grid while a view exists; otherwise returns the value kept in
        // onDestroyView or restored from state.
        return (galleryGrid != null && getView() != null) ? galleryGrid.getFirstVisiblePosition() : scrollPosition;
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface OnUsersContentRankingProfileActionSelectedCallback {
        public void onPhotoSelected(UsersContentRankingProfileFragment fragment, List<Integer> photos, int position);
    }
}
