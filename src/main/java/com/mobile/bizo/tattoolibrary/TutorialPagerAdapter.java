/*
 * Supplies a ViewPager with four fixed tutorial pages, each a layout whose image Picasso loads
 * from a drawable resource. Pages are added to the container when created and removed when
 * destroyed, and each page's view itself serves as its key. A click on a page reports its index to
 * an optional listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

public class TutorialPagerAdapter extends PagerAdapter {
    protected Context context;

    protected PageClickListener pageListener;

    /**
     * Array order gives the page positions 0 to 3 and the count returned by getCount.
     */
    protected TutorialPage[] pages = {
            new TutorialPage(R.drawable.simple_tutorial_move),
            new TutorialPage(R.drawable.simple_tutorial_edit),
            new TutorialPage(R.drawable.simple_tutorial_effects),
            new TutorialPage(R.drawable.simple_tutorial_share)
    };

    public TutorialPagerAdapter(Context context) {
        this.context = context;
    }

    public void setPageListener(PageClickListener listener) {
        this.pageListener = listener;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        View view = pages[position].createView(context, collection);
        // The listener is read at click time, so one set after the page exists is still called;
        // the position is captured when the page is created.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pageListener != null) {
                    pageListener.onPageClick(position);
                }
            }
        });
        // The pager expects instantiateItem to add the view itself. The same view is returned as
        // the key that isViewFromObject matches by identity and destroyItem removes.
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static interface PageClickListener {
        public void onPageClick(int position);
    }

    private static class TutorialPage {
        int imageRes;

        public TutorialPage(int imageRes) {
            this.imageRes = imageRes;
        }

        View createView(Context context, ViewGroup collection) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching because instantiateItem adds the view; Picasso loads the
            // image in the background and sets it into the ImageView when ready.
            View layout = inflater.inflate(R.layout.simple_tutorial_page, collection, false);
            ImageView imageView = (ImageView) layout.findViewById(R.id.simple_tutorial_image);
            Picasso.with(context)
                    .load(imageRes)
                    .into(imageView);
            return layout;
        }
    }
}
