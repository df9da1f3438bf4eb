/*
 * Supplies the pages of a tabbed ViewPager from a fixed array of TabInfo descriptors, each holding
 * a title and icon resource, a Bundle of arguments and a flag that picks a ranking page or a
 * gallery page. getItem builds a fresh fragment of the chosen kind and gives it the tab's Bundle.
 * instantiateItem and destroyItem keep a position-keyed map of the fragments the pager currently
 * holds, which callers read through getCachedFragment. createTabView and getPageTitle read the
 * same descriptors to fill the tab strip.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mobile.bizo.tattoolibrary.R;

public class UsersContentPagerAdapter extends FragmentStatePagerAdapter {
  /**
   * Inside this class a primitive boolean third argument resolves to the private constructor
   * without boxing, so both public constructors delegate there and then add their own keys to the
   * Bundle it created.
   */
  protected static class TabInfo {
    public final int titleRes;
    public final int iconRes;
    public final Bundle args;
    public final boolean isRanking;

    public TabInfo(int titleRes, int iconRes, UsersContentGalleryFragment.SortOrder defaultSortOrder, Boolean defaultOnlyMine) {
      this(titleRes, iconRes, false);      
      
      // A null argument leaves the key out of the Bundle instead of storing a value, so the
      // fragment sees the key as absent.
      if(defaultSortOrder != null) {
        args.putInt(UsersContentGalleryFragment.ARG_DEFAULT_SORT_ORDER_INDEX, defaultSortOrder.ordinal());
      }
      if(defaultOnlyMine != null) {
        args.putBoolean(UsersContentGalleryFragment.ARG_DEFAULT_ONLY_MINE, defaultOnlyMine);
      }
    }
    
    public TabInfo(int titleRes, int iconRes, Boolean disableAutostartLogin) {
      this(titleRes, iconRes, true);
      
      if(disableAutostartLogin != null) {
        args.putBoolean(UsersContentRankingFragment.KEY_DISABLE_AUTOSTART_LOGIN, disableAutostartLogin);
      }
    }
    
    private TabInfo(int titleRes, int iconRes, boolean isRanking) {
      this.titleRes = titleRes;
      this.iconRes = iconRes;
      this.isRanking = isRanking;
      
      // The Bundle exists before the public constructors write into it, and this one instance is
      // passed to every fragment getItem creates for the tab.
      args = new Bundle();
    }
  }
  
  protected Context context;
  protected TabInfo[] tabs;
  /**
   * Holds only fragments between instantiateItem and destroyItem, keyed by page position.
   */
  protected SparseArray<Fragment> cachedFragments = new SparseArray<Fragment>();
  
  public UsersContentPagerAdapter(Context context, FragmentManager fm, TabInfo[] tabs) {
    super(fm);
    this.context = context;
    this.tabs = tabs;
  }
  
  @Override
  public int getCount() {
    // A null tab array gives a pager with zero pages.
    return tabs != null ? tabs.length : 0;
  }

  @Override
  public Fragment getItem(int position) {
    // FragmentStatePagerAdapter calls this only when it has no fragment for the position, so each
    // call creates a new instance.
    final TabInfo tab = tabs[position];
    Fragment fragment;
    if(tab.isRanking) {
      fragment = new UsersContentRankingFragment();
    } else {
      fragment = new UsersContentGalleryFragment();
    }
    fragment.setArguments(tab.args);
    return fragment;
  }
  
  public Fragment getCachedFragment(int position) {
    return cachedFragments.get(position);
  }

  public View createTabView(int position) {
    View view = LayoutInflater.from(context).inflate(R.layout.users_content_tab, null);
    TextView text = (TextView)view.findViewById(R.id.usersContentTab_text);
    text.setText(tabs[position].titleRes);
    ImageView icon = (ImageView)view.findViewById(R.id.usersContentTab_icon);
    icon.setImageResource(tabs[position].iconRes);
    
    ViewGroup.LayoutParams layoutParams = text.getLayoutParams();
    // The title is sized to a fifth of the screen width, so a 1080 px wide display gives a 216 px
    // text width.
    layoutParams.width = (int)(0.2f * context.getResources().getDisplayMetrics().widthPixels);
    text.setLayoutParams(layoutParams);
    
    return view;
  }
  
  @Override
  public CharSequence getPageTitle(int position) {
    return context.getString(tabs[position].titleRes);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment f = (Fragment) super.instantiateItem(container, position);
    // Recorded after super returns, which may hand back a fragment restored from saved state
    // rather than a new one.
    cachedFragments.put(position, f);
    return f;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Dropping the entry keeps getCachedFragment from returning a fragment the pager has released.
    cachedFragments.remove(position);
    super.destroyItem(container, position, object);
  }
}
