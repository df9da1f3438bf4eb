/*
 * Creates a tab view for one DrawerLayout drawer and keeps it in step with that drawer. The
 * constructor reads the drawer's absolute gravity to pick a side and inflates the tab into the
 * window's content frame, vertically centred on that side. It caps the listed images to maxSize
 * and registers itself with the layout as a drawer listener. Every drawer event from the layout
 * goes on to the optional listener, but only this drawer's slide moves the tab.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The edge tab of a drawer: a view shown at the screen edge the drawer comes from. Tapping it
 * opens the drawer, and it slides along with the drawer. Drawer events are passed on to the
 * listener given in setDrawerListener.
 */
public class DrawerHandle implements DrawerLayout.DrawerListener {

    protected final View drawer;
    protected final DrawerLayout drawerLayout;
    protected final View handle;
    protected final boolean fromLeft;
    protected DrawerLayout.DrawerListener listener;

    public static DrawerHandle create(View drawer, int layoutRes, Point maxSize, Integer[] imageIds) {
        return new DrawerHandle(drawer, layoutRes, maxSize, imageIds);
    }

    /**
     * Preconditions: the drawer's parent is a DrawerLayout, its layout params are
     * DrawerLayout.LayoutParams, its root view contains android.R.id.content as a ViewGroup, and
     * every id in imageIds names an ImageView in the inflated layout; otherwise a cast or a null
     * access throws.
     */
    protected DrawerHandle(View drawer, int layoutRes, Point maxSize, Integer[] imageIds) {
        this.drawer = drawer;
        drawerLayout = (DrawerLayout) drawer.getParent();
        // getAbsoluteGravity turns START and END into LEFT and RIGHT using the drawer's layout
        // direction, so fromLeft also holds in right-to-left layouts.
        int gravity = Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity,
                drawer.getLayoutDirection());
        fromLeft = (gravity & Gravity.LEFT) == Gravity.LEFT;

        ViewGroup root = (ViewGroup) drawer.getRootView().findViewById(android.R.id.content);
        // The layout is inflated against root without attaching it, and is then added once with
        // explicit FrameLayout params.
        handle = LayoutInflater.from(drawer.getContext()).inflate(layoutRes, root, false);
        for (Integer imageId : imageIds) {
            ImageView image = (ImageView) handle.findViewById(imageId);
            image.setAdjustViewBounds(true);
            image.setMaxWidth(maxSize.x);
            image.setMaxHeight(maxSize.y);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | (fromLeft ? Gravity.LEFT : Gravity.RIGHT));
        root.addView(handle, params);
        handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHandle.this.drawerLayout.openDrawer(DrawerHandle.this.drawer);
            }
        });
        // addDrawerListener keeps any listeners already on the layout, so this handle is one
        // listener among others.
        drawerLayout.addDrawerListener(this);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        this.listener = listener;
    }

    public void setVisibility(int visibility) {
        handle.setVisibility(visibility);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (drawerView == drawer) {
            // The tab follows the drawer's edge. At offset 1, a left drawer 300 px wide moves the
            // tab 300 px to the right, and a right drawer of the same width moves it 300 px to the
            // left.
            handle.setTranslationX((fromLeft ? 1 : -1) * slideOffset * drawerView.getWidth());
        }
        // This and the other callbacks pass on events for every drawer in the layout, not only
        // this handle's drawer.
        if (listener != null) {
            listener.onDrawerSlide(drawerView, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (listener != null) {
            listener.onDrawerOpened(drawerView);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (listener != null) {
            listener.onDrawerClosed(drawerView);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (listener != null) {
            listener.onDrawerStateChanged(newState);
        }
    }
}
