/*
 * Binds a grid of photo thumbnails whose items are integer photo ids, each looked up through
 * MainActivity.getUsersContentPhoto into a UsersContentPhoto that supplies the date, like count,
 * featured flag and thumbnail URL for a recycled cell. Thumbnails load through Picasso under a tag
 * the caller supplies, with a spinner shown until the load succeeds or fails. The placeholder
 * bitmap is used both as the error image and when there is no URL. Every thumb view the adapter
 * creates is remembered, so recycleThumbs can clear them all at once.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentThumbAdapter extends ArrayAdapter<Integer> {
  protected static class GridItemHolder {
    public final UsersContentThumbImageView thumb;
    public final TextView dateView;
    public final TextView likesView;
    public final ImageView importantIcon;
    public final ProgressBar loadingView;
    
    public GridItemHolder(UsersContentThumbImageView thumb, TextView dateView, TextView likesView, ImageView importantIcon, ProgressBar loadingView) {
      this.thumb = thumb;
      this.dateView = dateView;
      this.likesView = likesView;
      this.importantIcon = importantIcon;
      this.loadingView = loadingView;
    }
  }
  
  protected MainActivity activity;
  protected LayoutInflater inflater;
  
  protected Point thumbSize;
  /**
   * Shown directly when a cell has no URL, and wrapped as errorDrawable for failed loads.
   */
  protected Bitmap placeholderBitmap;
  
  protected Picasso picasso;
  protected String picassoTag;
  
  protected BitmapDrawable errorDrawable;

  /**
   * Gains one entry per inflated row and is never trimmed, so it includes rows no longer on
   * screen.
   */
  protected Set<UsersContentThumbImageView> thumbViews = new HashSet<UsersContentThumbImageView>();

  public UsersContentThumbAdapter(MainActivity activity, Point thumbSize, Bitmap placeholderBitmap, Picasso picasso, String picassoTag, List<Integer> photoIds) {
    // getView inflates the layout itself rather than through the base class's default row
    // creation.
    super(activity, R.layout.users_content_item_layout, photoIds);
    this.activity = activity;
    this.thumbSize = thumbSize;
    this.placeholderBitmap = placeholderBitmap;
    this.picasso = picasso;
    this.picassoTag = picassoTag;
    this.inflater = LayoutInflater.from(activity);
    this.errorDrawable = new BitmapDrawable(placeholderBitmap);
  }
  
  @Override
  public View getView(final int position, View rowView, ViewGroup parent) {
    final UsersContentPhoto photo = getPhoto(position);
    
    final ImageView thumbView;
    final TextView dateView;
    final TextView likesView;
    final ImageView importantIcon;
    final ProgressBar loadingView;
    
    // A row without a holder tag is treated like a missing one and inflated afresh.
    if(rowView != null && rowView.getTag() != null) {
      // If holder is already created then use it and no additional initialization is needed
      GridItemHolder holder = (GridItemHolder)rowView.getTag();
      thumbView = holder.thumb;
      dateView = holder.dateView;
      likesView = holder.likesView;
      importantIcon = holder.importantIcon;
      loadingView = holder.loadingView;
    } else {
      // If holder doesn't exist create one
      rowView = inflater.inflate(R.layout.users_content_item_layout, null);
      thumbView = (UsersContentThumbImageView)rowView.findViewById(R.id.usersContentItem_thumb);
      dateView = (TextView)rowView.findViewById(R.id.usersContentItem_date);
      likesView = (TextView)rowView.findViewById(R.id.usersContentItem_likes);
      importantIcon = (ImageView)rowView.findViewById(R.id.usersContentItem_important);
      loadingView = (ProgressBar)rowView.findViewById(R.id.usersContentItem_loading);
      
      rowView.setTag(new GridItemHolder((UsersContentThumbImageView)thumbView, dateView, likesView, importantIcon, loadingView));
      
      thumbViews.add((UsersContentThumbImageView)thumbView);
    }
    
    // Every row, reused or new, is sized to thumbSize, so Point(300, 400) gives a 300 by 400 px
    // cell.
    rowView.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
    
    // An id with no photo still binds: empty date, zero likes, hidden icon and the placeholder
    // image.
    dateView.setText(photo != null ? photo.getPublishDate() : "");
    likesView.setText(String.valueOf(photo != null ? photo.getLikesCount() : 0));
    importantIcon.setVisibility(photo != null && photo.isFeatured() ? View.VISIBLE : View.INVISIBLE);

    // A URL is built from the photo id only when a photo exists; otherwise the else branch below
    // runs.
    String photoUrl = photo != null ? UsersContentDownloadingService.buildThumbUrl((TattooLibraryApp)activity.getApplication(), photo.getId()) : null;
    
    // The spinner is shown on each bind and hidden by whichever callback fires, or at once when
    // there is no URL.
    loadingView.setVisibility(View.VISIBLE);
    if(photoUrl != null && photoUrl.length() > 0) {
      // The caller's tag groups these requests so the owner can cancel them together; a failed
      // load shows the placeholder bitmap through errorDrawable.
      picasso.load(photoUrl).tag(picassoTag).error(errorDrawable).into(thumbView, new Callback() {
        @Override
        public void onSuccess() {
          hideProgress(loadingView);
        }
        
        @Override
        public void onError() {
          hideProgress(loadingView);
        }
      });
    } else {
      // No URL means no request, so the placeholder is set directly and the spinner hidden at
      // once. A load still pending for the row's earlier photo is cancelled first.
      picasso.cancelRequest(thumbView);
      thumbView.setImageBitmap(placeholderBitmap);
      hideProgress(loadingView);
    }
    
    return rowView;
  }
  
  public void recycleThumbs() {
    // Clears the drawable of every row ever created; it does not cancel Picasso loads still in
    // flight.
    for(UsersContentThumbImageView thumbView : thumbViews) {
      thumbView.setImageDrawable(null);
    }
  }
  
  protected UsersContentPhoto getPhoto(int position) {
    // getItem gives the photo id; a null from the lookup is handled by getView's fallbacks.
    return activity.getUsersContentPhoto(getItem(position));
  }

  private void hideProgress(ProgressBar progressBar) {
    progressBar.setVisibility(View.INVISIBLE);
  }
}
