/*
 * Hosts the users' content screen: a ViewPager of four pages built by UsersContentPagerAdapter, a
 * TabLayout with custom tab views and dividers, and an ad banner. The ranking page is built with
 * automatic sign-in disabled, so sign-in begins only when that page is selected, through the
 * page-change listener calling startLogin on the pager's cached fragment. The pager opens on the
 * second page. onDestroyView calls onContentDestroyed, which is empty here and can be overridden.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooBaseFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment.SortOrder;
import com.mobile.bizo.tattoolibrary.social.UsersContentPagerAdapter.TabInfo;

public class UsersContentTabsFragment extends TattooBaseFragment {
  protected ViewPager pager;
  protected TabLayout tabs;
  protected UsersContentPagerAdapter adapter;
  protected ViewGroup adContainer;
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View result = inflater.inflate(R.layout.users_content, container, false);

    prepareAds();
    
    // The first entry uses the Boolean constructor, making it the ranking page with automatic
    // sign-in disabled; the others are gallery pages with a sort order and an only-mine flag, true
    // only for the local tab.
    final TabInfo[] tabInfos = new TabInfo[] {
        new TabInfo(R.string.users_content_ranking_title, R.drawable.users_content_tab_ranking, true), 
        new TabInfo(R.string.users_content_popular, R.drawable.users_content_tab_popular, SortOrder.MOST_POPULAR, false), 
        new TabInfo(R.string.users_content_new, R.drawable.users_content_tab_new, SortOrder.MOST_RECENT, false),
        new TabInfo(R.string.users_content_local, R.drawable.users_content_tab_local, SortOrder.MOST_POPULAR, true),
    };
    
    pager = (ViewPager)result.findViewById(R.id.usersContent_pager);
    // The child fragment manager is used because the pages are fragments nested inside this one.
    adapter = new UsersContentPagerAdapter(getMainActivity(), getChildFragmentManager(), tabInfos);
    pager.setAdapter(adapter);
    // Opening on page 1 shows the popular tab; the ranking page next to it can still be created as
    // an adjacent page, but it will not sign in on its own.
    pager.setCurrentItem(1);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      
      @Override
      public void onPageSelected(int position) {
        if(adapter != null) {
          // If the selected page's fragment is not cached yet, nothing happens; startLogin itself
          // ignores calls while sign-in is running or done.
          Fragment fragment = adapter.getCachedFragment(position);
          if(fragment != null && fragment instanceof UsersContentRankingFragment) {
            ((UsersContentRankingFragment)fragment).startLogin();
          }
        }
      }
      
      @Override
      public void onPageScrollStateChanged(int state) {}
      
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    });
    
    tabs = (TabLayout)result.findViewById(R.id.usersContent_tabs);
    // setupWithViewPager makes one tab per adapter page, titled from getPageTitle; the loop below
    // then swaps in the adapter's custom views.
    tabs.setupWithViewPager(pager);
    for(int i = 0; i < tabs.getTabCount(); i++) {
      TabLayout.Tab tab = tabs.getTabAt(i);
      View view = adapter.createTabView(i);
      tab.setCustomView(view);
      // Only the view of the tab TabLayout currently reports as selected is marked selected.
      view.setSelected(tabs.getSelectedTabPosition() == i);
    }

    styleTabDividers();
    
    adContainer = (ViewGroup)result.findViewById(R.id.usersContent_adContainer);
    showAdBanner(getTattooApp().getUsersContentBannerPlacement(), getTattooApp().getUsersContentFacebookPlacement(), getTattooApp().getExtraPlacement(), adContainer, true);

    // The offline notice appears only on first creation, not when the view is rebuilt from saved
    // state.
    if (savedInstanceState == null && !NetHelper.isOnline(getActivity())) {
      Toast.makeText(getActivity(), R.string.users_content_offline, Toast.LENGTH_SHORT).show();
    }

    return result;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    onContentDestroyed();
  }
  
  protected void onContentDestroyed() {}
  
  protected void prepareAds() {
    getMainActivity().initAds();
    getMainActivity().getPicasso();
  }

  /**
   * Shows the separator drawable between the tabs.
   */
  protected void styleTabDividers() {
    // Dividers are applied only if the TabLayout's first child is a LinearLayout; otherwise
    // nothing changes.
    View v = tabs.getChildAt(0);

    if (v instanceof LinearLayout) {
      Drawable d = getResources().getDrawable(R.drawable.users_content_tabs_separator);
      LinearLayout l = (LinearLayout) v;

      // SHOW_DIVIDER_MIDDLE draws the separator between tabs but not before the first or after the
      // last.
      l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      l.setDividerDrawable(d);
    }
  }
}
