/*
 * Shows a ranked list of authors after a Google sign-in. onCreateView either reuses a ranking
 * saved with the instance state or, unless its arguments disable it, launches sign-in through
 * startLogin. onActivityResult reads the account's name, email and photo, stores the email as the
 * local author and calls loadRanking, which fetches on a new thread and posts showRanking back to
 * the UI thread. The loggedIn and loginInProgress flags keep sign-in from launching twice and
 * decide what onSaveInstanceState keeps. Taps on a row are passed to the host activity, which must
 * implement UsersContentRankingListener.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.BaseActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooBaseFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UsersContentRankingFragment extends TattooBaseFragment {
  /**
   * Implemented by the host activity; onAttach casts the activity to it and fails if it does not.
   */
  public static interface UsersContentRankingListener {
    void onAuthorSelected(UsersContentRankingFragment source, UsersContentAuthor author);
  }

  public static final String TAG = "UsersContentRanking";
  
  public static final String KEY_DISABLE_AUTOSTART_LOGIN = "disableAutostartLogin";
  protected static final String KEY_RANKING_DATA = "rankingData";
  protected static final String KEY_LOGGED = "logged";
  
  protected UsersContentRankingListener listener;
  
  protected ProgressBar loadingView;
  protected ListView rankingList;
  protected ViewGroup labelsContainer;
  protected Picasso picasso;
  protected UsersContentRankingAdapter adapter;

  /**
   * Assigned by the worker thread in loadRanking and read by showRanking and onSaveInstanceState.
   */
  protected ArrayList<UsersContentAuthor> ranking;
  /**
   * True after a successful sign-in result, false after a failed one or a failed fetch.
   */
  protected boolean loggedIn;
  /**
   * True from launching the sign-in activity until its RC_SIGN_IN result arrives.
   */
  protected boolean loginInProgress;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.users_content_ranking, container, false);

    picasso = getMainActivity().getPicasso();
    
    // Hide labels container
    labelsContainer = (ViewGroup)result.findViewById(R.id.usersContentRanking_labelsContainer);
    // Every TextFitTextView child of the labels container is added to one TextFitGroup; children
    // of other types are skipped.
    TextFitGroup fitter = new TextFitGroup();
    for(int i = 0; i < labelsContainer.getChildCount(); i++) {
      View child = labelsContainer.getChildAt(i);
      if(child instanceof TextFitTextView) {
        fitter.add((TextFitTextView)child);
      }
    }
    // INVISIBLE rather than GONE keeps the labels' space in the layout until showRanking makes
    // them visible.
    labelsContainer.setVisibility(View.INVISIBLE);
    
    loadingView = (ProgressBar)result.findViewById(R.id.usersContentRanking_loading);
    rankingList = (ListView)result.findViewById(R.id.usersContentRanking_ranking);
    rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UsersContentAuthor author = (UsersContentAuthor)parent.getItemAtPosition(position);
        // listener was set in onAttach, which runs before the view exists.
        listener.onAuthorSelected(UsersContentRankingFragment.this, author);
      }
    });
    
    // Try to restore state from saved instance only if login is not performed just yet
    if (savedInstanceState != null && !loggedIn && !loginInProgress) {
      loggedIn = savedInstanceState.getBoolean(KEY_LOGGED, false);
      
      Serializable rankingData = savedInstanceState.getSerializable(KEY_RANKING_DATA);
      // The instanceof test also rejects a null entry, since ranking may have been saved as null.
      if (rankingData instanceof ArrayList<?> && loggedIn) {
        ranking = (ArrayList<UsersContentAuthor>) rankingData;
      }
    }
    
    // With a restored ranking, for example after a rotation, the list is shown at once and no
    // sign-in starts.
    if(loggedIn && ranking != null) {
      showRanking(ranking);
      return result;
    }
    
    // Sign-in starts automatically when there are no arguments or the flag is absent or false;
    // UsersContentTabsFragment passes true, so on that screen sign-in starts from its page-change
    // listener instead.
    if(getArguments() == null || !getArguments().getBoolean(KEY_DISABLE_AUTOSTART_LOGIN, false)) {
      startLogin();
    }
    
    return result;
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (UsersContentRankingListener)activity;
    } catch (ClassCastException e) {
      // The original ClassCastException is replaced by one whose message names the activity.
      throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingActionSelectedCallback");
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RC_SIGN_IN is the request code startLogin uses; other results go straight to super.
    if (requestCode == BaseActivity.RC_SIGN_IN) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      // A null result is handled by the failure branch below.
      if (result != null && result.isSuccess()) {
        // Signed in successfully, load the ranking
        GoogleSignInAccount account = result.getSignInAccount();
        String username = account.getDisplayName();
        String userId = account.getEmail();
        Uri profilePhotoUri = account.getPhotoUrl();
        // Without a profile photo the text "null" is passed on, not a null reference.
        String photoUrl = profilePhotoUri != null ? profilePhotoUri.toString() : "null";

        // loadRanking returns at once and fetches on its own thread, so loggedIn below becomes
        // true before the ranking arrives; the fetch's error path sets it back to false.
        loadRanking(userId, username, photoUrl);
        
        try {
          // A failure to store the local author is logged and does not stop the ranking load.
          getTattooApp().getUsersContentDatabase().setLocalAuthor(userId);
        } catch (Throwable t) {
          Log.e(TAG, "setLocalAuthor has failed", t);
        }
        
        loggedIn = true;
      } else if (result == null || !result.getStatus().isCanceled()) {
        // Failed to sign in
        showLoadError();
        
        loggedIn = false;
      }

      // Cleared for every RC_SIGN_IN outcome, including a cancel, so a later startLogin can launch
      // sign-in again.
      loginInProgress = false;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if(picasso != null) {
      // Cancels the photo loads the ranking adapter tagged with TAG.
      picasso.cancelTag(TAG);
      picasso = null;
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // ranking may be null; restore checks its type and the logged flag before using it. The flag
    // is saved only with a ranking, so a restore without one signs in again.
    outState.putSerializable(KEY_RANKING_DATA, ranking);
    outState.putBoolean(KEY_LOGGED, loggedIn && ranking != null);
  }
  
  protected void startLogin() {
    // Both flags must be false, so repeated calls, such as one per page selection, launch sign-in
    // at most once until a result arrives.
    if(!loginInProgress && !loggedIn) {
      // Start the sign in flow
      String localAuthor = null;
      try {
        // If the local author cannot be read, the error is logged and the sign-in intent is built
        // with null.
        localAuthor = getTattooApp().getUsersContentDatabase().getLocalAuthor();
      } catch (Throwable e) {
        Log.e(TAG, "Failed to obtain local author", e);
      }

      Intent signInIntent = getMainActivity().createSignInIntent(localAuthor);
      startActivityForResult(signInIntent, BaseActivity.RC_SIGN_IN);

      // Set after launching; only onActivityResult for RC_SIGN_IN clears it.
      loginInProgress = true;
    }
  }
  
  protected void showRanking(ArrayList<UsersContentAuthor> ranking) {
    Activity activity = getActivity();
    // With no activity, or while the fragment is being removed, the call does nothing.
    if(activity != null && !isRemoving()) {
      // Each row gets an eighth of the screen height, so a 1920 px tall screen gives 240 px rows.
      int itemHeight = getResources().getDisplayMetrics().heightPixels / 8;
      adapter = new UsersContentRankingAdapter(activity, itemHeight, picasso, ranking);
      if(rankingList != null) {
        rankingList.setAdapter(adapter);
        
        if(labelsContainer != null) {
          labelsContainer.setVisibility(View.VISIBLE);
        }
      }
      
      if(loadingView != null) {
        loadingView.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  protected void loadRanking(final String userId, final String username, final String photoUrl) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final Activity activity = getActivity();
          ranking = UsersContentDownloadingService.fetchAuthorRanks((TattooLibraryApp)activity.getApplication(), userId, username, photoUrl);
          // Checked before posting; showRanking checks again on the UI thread, since the fragment
          // may be removed in between.
          if (!isRemoving()) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showRanking(ranking);
              }
            });
          }
        } catch (Throwable t) {
          // Any Throwable from the fetch or the posting lands here and is reported on the UI
          // thread.
          Log.e(TAG, "Exception", t);
          
          final Activity activity = getActivity();
          if(activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Cleared on the UI thread, after onActivityResult has set it, so a later
                // startLogin can sign in again.
                loggedIn = false;
                showLoadError();
              }
            });
          }
        }
      }
    }).start();
  }
  
  protected void showLoadError() {
    Toast.makeText(getContext(), R.string.users_content_ranking_error, Toast.LENGTH_SHORT).show();
    if(loadingView != null) {
      loadingView.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Passes 0 as the layout resource because getView inflates users_content_ranking_item itself and
   * caches its views in a RankingItemHolder.
   */
  protected static class UsersContentRankingAdapter extends ArrayAdapter<UsersContentAuthor> {
    protected static class RankingItemHolder {
      protected final TextFitTextView rankView;
      protected final ImageView photoView;
      protected final TextFitTextView nameView;
      protected final TextFitTextView likesView;
      
      protected RankingItemHolder(TextFitTextView rankView, ImageView photoView, TextFitTextView nameView, TextFitTextView likesView) {
        this.rankView = rankView;
        this.photoView = photoView;
        this.nameView = nameView;
        this.likesView = likesView;
      }
    }
    
    protected int itemHeight;
    protected Picasso picasso;
    
    public UsersContentRankingAdapter(Context context, int itemHeight, Picasso picasso, List<UsersContentAuthor> objects) {
      super(context, 0, objects);
      this.picasso = picasso;
      this.itemHeight = itemHeight;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      UsersContentAuthor author = getItem(position);
      
      TextFitTextView rankView;
      ImageView photoView;
      TextFitTextView nameView;
      TextFitTextView likesView;
      
      if(convertView != null) {
        // A recycled row always carries the holder set when it was first inflated below.
        RankingItemHolder holder = (RankingItemHolder)convertView.getTag();
        rankView = holder.rankView;
        photoView = holder.photoView;
        nameView = holder.nameView;
        likesView = holder.likesView;
      } else {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.users_content_ranking_item, parent, false);
        rankView = (TextFitTextView)convertView.findViewById(R.id.usersContentRankingItem_rank);
        photoView = (ImageView)convertView.findViewById(R.id.usersContentRankingItem_photo);
        nameView = (TextFitTextView)convertView.findViewById(R.id.usersContentRankingItem_name);
        likesView = (TextFitTextView)convertView.findViewById(R.id.usersContentRankingItem_likes);
        
        convertView.setTag(new RankingItemHolder(rankView, photoView, nameView, likesView));
      }

      ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
      // Each row's height is forced to itemHeight whenever its layout params exist.
      if(layoutParams != null) {
        layoutParams.height = itemHeight;
        convertView.setLayoutParams(layoutParams);
      }
      
      // Rows alternate backgrounds: even positions 0, 2, 4 use bg0 and odd positions use bg1.
      convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.users_content_ranking_item_bg0_selector : R.drawable.users_content_ranking_item_bg1_selector);

      // Only the name text takes this colour, which differs for the signed-in user's own row.
      final int textColor = getContext().getResources().getColor(author.isCurrentUser() 
          ? R.color.users_content_ranking_item_me_text_color 
          : R.color.users_content_ranking_item_text_color);
              
      rankView.setText(String.valueOf(author.getRank()));
      nameView.setText(author.getName());
      nameView.setTextColor(textColor);
      nameView.setMaxLines(1);
      nameView.setFitOnlyHeight(true);
      likesView.setText(String.valueOf(author.getLikes()));
      
      int photoResId = R.drawable.users_content_ranking_default_photo;
      // Requests carry TAG so onDestroyView can cancel them; the default photo shows while loading
      // and on error, cropped to fill the view.
      picasso.load(author.getPhotoUrl()).tag(TAG).error(photoResId).placeholder(photoResId).fit().centerCrop().into(photoView);
      
      return convertView;
    }
  }
}
