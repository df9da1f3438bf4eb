/*
 * Defines the fixed set of drawer options and keeps a mutable list of the ones currently shown,
 * which the adapter displays. The constructor sizes the drawer view and binds the adapter to that
 * list. applyFilter rebuilds the list from getOptions with a predicate and notifies the adapter.
 * filterBySupport supplies the usual predicate, matching each option's supported layers against
 * the current layer kind. openDrawer and closeDrawer act on the same drawer view whose width the
 * constructor set.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.widget.TextFitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the drawer's option list and filters it by the kind of layer being edited.
 */
public class RightDrawerHelper {
    /**
     * Each option: label, icon, type, the layers it applies to, and its row layout.
     */
    public static final OptionElement layersOption = new OptionElement(
            R.string.option_layers,
            R.drawable.option_layers,
            OptionType.LAYERS,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement addTattooOption = new OptionElement(
            R.string.option_add_tattoo,
            R.drawable.option_add_tattoo,
            OptionType.ADD_TATTOO,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.UPPER_ROW);
    /**
     * The options from here to resetOption are declared for tattoo layers only, so filterBySupport
     * keeps them only when TATTOO's isCompatibleWith accepts the current layer kind.
     */
    public static final OptionElement opacityOption = new OptionElement(
            R.string.option_opacity,
            R.drawable.option_opacity,
            OptionType.OPACITY,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement heightOption = new OptionElement(
            R.string.option_height,
            R.drawable.option_height,
            OptionType.HEIGHT,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement widthOption = new OptionElement(
            R.string.option_width,
            R.drawable.option_width,
            OptionType.WIDTH,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement flipHorizontalOption = new OptionElement(
            R.string.option_flip_horizontal,
            R.drawable.option_flip_horizontal,
            OptionType.FLIP_HORIZONTAL,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement flipVerticalOption = new OptionElement(
            R.string.option_flip_vertical,
            R.drawable.option_flip_vertical,
            OptionType.FLIP_VERTICAL,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement colorOption = new OptionElement(
            R.string.option_color,
            R.drawable.option_color,
            OptionType.COLOR,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement blurOption = new OptionElement(
            R.string.option_blur,
            R.drawable.option_blur,
            OptionType.BLUR,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement contrastOption = new OptionElement(
            R.string.option_contrast,
            R.drawable.option_contrast,
            OptionType.CONTRAST,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement brightnessOption = new OptionElement(
            R.string.option_brightness,
            R.drawable.option_brightness,
            OptionType.BRIGHTNESS,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement resetOption = new OptionElement(
            R.string.option_reset,
            R.drawable.option_reset,
            OptionType.RESET,
            OptionElement.SupportedLayers.TATTOO,
            OptionElement.LayoutType.UPPER_ROW);
    /**
     * The two rotations are the only options declared for photo layers alone.
     */
    public static final OptionElement rotateCcwOption = new OptionElement(
            R.string.option_rotate_ccw,
            R.drawable.option_rotate_ccw,
            OptionType.ROTATE_CCW,
            OptionElement.SupportedLayers.PHOTO,
            OptionElement.LayoutType.UPPER_ROW);
    public static final OptionElement rotateCwOption = new OptionElement(
            R.string.option_rotate_cw,
            R.drawable.option_rotate_cw,
            OptionType.ROTATE_CW,
            OptionElement.SupportedLayers.PHOTO,
            OptionElement.LayoutType.UPPER_ROW);
    /**
     * A separator passes 0 for label and icon, the resource id meaning "none".
     */
    public static final OptionElement separatorOne = new OptionElement(
            0,
            0,
            OptionType.SEPARATOR,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.SEPARATOR);
    /**
     * The only option built with the extra sixth argument (true); every other option uses the
     * five-argument constructor.
     */
    public static final OptionElement filtersOption = new OptionElement(
            R.string.option_filters,
            R.drawable.option_filters,
            OptionType.FILTERS,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.UPPER_ROW,
            true);
    /**
     * A separate instance from separatorOne, so the list holds two distinct separator entries, one
     * on each side of filtersOption.
     */
    public static final OptionElement separatorTwo = new OptionElement(
            0,
            0,
            OptionType.SEPARATOR,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.SEPARATOR);
    /**
     * The last three options use LOWER_ROW, which sets them apart from the UPPER_ROW options
     * above.
     */
    public static final OptionElement menuOption = new OptionElement(
            R.string.option_menu,
            R.drawable.option_menu,
            OptionType.MENU,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.LOWER_ROW);
    public static final OptionElement rateOption = new OptionElement(
            R.string.option_rate,
            R.drawable.option_rate,
            OptionType.RATE,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.LOWER_ROW);
    public static final OptionElement shareOption = new OptionElement(
            R.string.option_share_app,
            R.drawable.option_share,
            OptionType.SHARE,
            OptionElement.SupportedLayers.BOTH,
            OptionElement.LayoutType.LOWER_ROW);

    /**
     * This order is the drawer order; filtering keeps it.
     */
    public static final OptionElement[] allOptions = {
            layersOption,
            addTattooOption,
            opacityOption,
            heightOption,
            widthOption,
            flipHorizontalOption,
            flipVerticalOption,
            colorOption,
            blurOption,
            contrastOption,
            brightnessOption,
            resetOption,
            rotateCcwOption,
            rotateCwOption,
            separatorOne,
            filtersOption,
            separatorTwo,
            menuOption,
            rateOption,
            shareOption
    };

    /**
     * Fixed at construction; openDrawer and closeDrawer ask this layout to slide drawerView in and
     * out.
     */
    private final DrawerLayout drawer;
    /**
     * Found by R.id.left_drawer inside the drawer; this is both the view whose width is set and
     * the one that is opened and closed.
     */
    private ViewGroup drawerView;
    private ListView optionsListView;
    private OptionsAdapter adapter;
    /**
     * Shared with the adapter; applyFilter resets its maximum text size before every refill.
     */
    private TextFitter scrollHelper;
    /**
     * The list the adapter shows. applyFilter empties and refills this same instance instead of
     * replacing it, so the adapter keeps seeing the current contents.
     */
    private List<OptionElement> options;

    /**
     * Order matters: both views must be found before applyDrawerWidth uses drawerView, and options
     * must exist before the adapter is built on it. A layout that lacks left_drawer makes
     * applyDrawerWidth fail.
     */
    public RightDrawerHelper(Context context, DrawerLayout drawer) {
        this.drawer = drawer;
        drawerView = (ViewGroup) drawer.findViewById(R.id.left_drawer);
        optionsListView = (ListView) drawer.findViewById(R.id.options_list);
        // A mutable copy, because applyFilter clears and refills it. The fixed-size list from
        // Arrays.asList would throw on clear().
        options = new ArrayList<OptionElement>(Arrays.asList(getOptions()));

        // The drawer is 40% of the screen width, e.g. 1080 px gives 432 px.
        applyDrawerWidth(context);

        scrollHelper = new TextFitter();

        // The adapter shares the options list, so changes show after notifyDataSetChanged.
        adapter = new OptionsAdapter(context, scrollHelper, options);
        optionsListView.setAdapter(adapter);
    }

    private void applyDrawerWidth(Context context) {
        // The cast assumes drawerView is a direct child of the DrawerLayout. setLayoutParams is
        // called again so that the new width triggers a layout pass.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        // The int cast truncates: a 1081 px screen gives 432.4, which is stored as 432.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4f);
        drawerView.setLayoutParams(lp);
    }

    /**
     * Override point for the full set. applyFilter always starts from here, not from the current
     * list, so filters never stack.
     */
    protected OptionElement[] getOptions() {
        // Returns the shared static array itself, so every instance filters from the same entries;
        // changing its elements would change every drawer.
        return allOptions;
    }

    public ViewGroup getDrawerView() {
        return drawerView;
    }

    public ListView getOptionsListView() {
        return optionsListView;
    }

    public void openDrawer() {
        drawer.openDrawer(drawerView);
    }

    public void closeDrawer() {
        drawer.closeDrawer(drawerView);
    }

    /**
     * Keeps only options compatible with the given layer kind.
     */
    public void filterBySupport(final OptionElement.SupportedLayers layers) {
        // The anonymous filter captures layers, which is why the parameter is final; each option
        // is tested once during the refill.
        applyFilter(new OptionFilter() {

            @Override
            public boolean accept(OptionElement element) {
                return isSupported(element, layers);
            }
        });
    }

    public void applyFilter(OptionFilter filter) {
        // Reset to 50 on every filter, so each refill starts from the same maximum text size.
        scrollHelper.setMaxTextSize(50.0f);

        // Clearing first and notifying only after the loop means the adapter sees a single change,
        // and the accepted items keep the order of getOptions.
        options.clear();
        for (OptionElement option : getOptions()) {
            // A filter that accepts nothing leaves the list empty; one that accepts everything
            // restores the full list in its original order.
            if (filter.accept(option)) {
                options.add(option);
            }
        }
        // Without this call a ListView bound to the changed list can show stale rows or fail when
        // its row count no longer matches the adapter's.
        adapter.notifyDataSetChanged();
    }

    public static boolean isSupported(OptionElement element, OptionElement.SupportedLayers currentLayer) {
        // Delegates to the element's supportedLayers, so whether BOTH matches a given layer kind
        // is decided by SupportedLayers.isCompatibleWith.
        return element.supportedLayers.isCompatibleWith(currentLayer);
    }

    /**
     * Any predicate over options; applyFilter always runs it against the full getOptions set, in
     * order.
     */
    public static interface OptionFilter {
        public boolean accept(OptionElement element);
    }
}
