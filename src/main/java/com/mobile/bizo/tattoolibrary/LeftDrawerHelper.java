/*
 * Drives a drawer panel holding a layers list, a filters list and a vertical seek bar, of which at
 * most one is visible at a time. The constructor finds every view, sizes the drawer and its title
 * bar from the screen, attaches adapters over the layers list and all EffectFilter values, and
 * records the seek bar's stock look. The seek bar switches between a plain 0..100 mode and a
 * colour mode whose progress maps to colours through progressConverter. The colour track is built
 * lazily after the first layout. Callers switch panels with the show methods and push new rows
 * with setLayers.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.common.IProgressValueConverter;
import com.mobile.bizo.widget.Selection;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Controller for layers/filters list and color seek bar
 */
public class LeftDrawerHelper {
	private final DrawerLayout drawerLayout;
	private ViewGroup drawer;
	private ViewGroup titleContainer;
	private TextFitTextView title;
	private ListView filtersList;
	private ListView layersList;
	private ViewGroup seekBarContainer;
	private VerticalSeekBar seekBar;
	private Button resetButton;

	/**
	 * Default layers list
	 */
	private List<Layer> layers = new LinkedList<Layer>();

	/**
	 * Each Selection is given to its adapter when that adapter is created, and is not used by this
	 * class otherwise.
	 */
	private Selection layersSelection;
	private LayerListAdapter layersAdapter;
	private Selection filtersSelection;
	private FilterListAdapter filtersAdapter;

	/**
	 * Set once by adjustDrawerWidth, and read by setDrawerPadding.
	 */
	private int drawerWidth;

	/**
	 * Drawables for the two seek bar modes. The defaults are captured from the seek bar itself,
	 * and colorGradient stays null until the seek bar first lays out with a non-zero height.
	 */
	private Drawable defaultProgressDrawable, colorGradient;
	private Drawable defaultThumb, colorThumb;

	/**
	 * Available filters
	 */
	private EffectFilter[] filters = EffectFilter.values();

	/**
	 * Every id looked up below must exist in drawerLayout, because the sizing and adapter calls
	 * that follow use the results directly.
	 */
	public LeftDrawerHelper(final Context context,
			final DrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
		this.drawer = (ViewGroup) drawerLayout
				.findViewById(R.id.right_drawer);
		this.titleContainer = (ViewGroup) drawerLayout
				.findViewById(R.id.right_drawer_title_container);
		this.title = (TextFitTextView) drawerLayout
				.findViewById(R.id.right_drawer_title);
		this.layersList = (ListView) drawerLayout
				.findViewById(R.id.layers_list);
		this.filtersList = (ListView) drawerLayout
				.findViewById(R.id.filters_list);
		this.seekBarContainer = (ViewGroup) drawerLayout
				.findViewById(R.id.right_seekbar_container);
		this.seekBar = (VerticalSeekBar) drawerLayout
				.findViewById(R.id.right_seekbar);
		this.resetButton = (Button) drawerLayout
				.findViewById(R.id.right_reset);

		// Both sizing calls need drawer and titleContainer, so they must come after the lookups
		// above.
		adjustDrawerWidth(context);
		adjustTitleHeight(context);

		title.setMaxLines(1);
		layersSelection = new Selection();
		layersAdapter = new LayerListAdapter(context, layersSelection, layers);
		layersList.setAdapter(layersAdapter);

		filtersSelection = new Selection();
		filtersAdapter = new FilterListAdapter(context, filtersSelection,
				filters);
		filtersList.setAdapter(filtersAdapter);

		// The stock drawables are captured before any configureSeekBar call, so showDefaultSeekBar
		// can restore them after color mode.
		defaultProgressDrawable = seekBar.getProgressDrawable();
		defaultThumb = seekBar.getThumbDrawable();

		// Loaded once; the same thumb instance is reused every time colour mode is shown.
		colorThumb = context.getResources().getDrawable(
				R.drawable.right_drawer_color_seekbar_thumb);

		// build the color gradient once the seek bar has been laid out
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Height is 0 until the first layout pass. The listener stays registered
						// until a non-zero height arrives, and colorGradient stays null until
						// then.
						int len = seekBar.getHeight();
						if (len > 0) {
							// The gradient length equals the seek bar height, so the eight color
							// stops span the whole track. They give seven intervals, matching the
							// seven 256-step segments of progressConverter.
							LinearGradient gradient = new LinearGradient(0, 0,
									len, 0, new int[] { Color.BLACK,
											Color.BLUE, Color.GREEN,
											Color.CYAN, Color.RED,
											Color.MAGENTA, Color.YELLOW,
											Color.WHITE }, null,
									Shader.TileMode.CLAMP);

							// rounded corners with a 15dp radius
							int pad = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 15f,
									context.getResources().getDisplayMetrics());
							// RoundRectShape takes eight values: an x and a y radius for each of
							// the four corners.
							float[] radius = new float[8];
							Arrays.fill(radius, pad);
							Shape shape = new RoundRectShape(radius, null,
									null);
							ShapeDrawable shapeDrawable = new ShapeDrawable(
									shape);
							shapeDrawable.getPaint().setShader(gradient);

							colorGradient = shapeDrawable;

							// Removing the listener here means the gradient is built only once.
							seekBar.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});

		// The default seek bar is configured and then hidden by showing the layers list, so the
		// drawer starts on the layers list.
		showDefaultSeekBar();
		showLayersTitled(context.getString(R.string.option_layers));
	}

	/**
	 * The drawer takes 30% of the screen width, e.g. 1080 px gives 324 px. The value is kept in
	 * drawerWidth for setDrawerPadding.
	 */
	private void adjustDrawerWidth(Context context) {
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawer
				.getLayoutParams();
		params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.3f);
		drawer.setLayoutParams(params);
		drawerWidth = params.width;
	}

	/**
	 * Returns the live list that the adapter shows. Changes made through it are not announced to
	 * the adapter; setLayers is what calls notifyDataSetChanged.
	 */
	public List<Layer> getLayers() {
		return layers;
	}

	public ListView getLayersList() {
		return layersList;
	}

	public Button getResetButton() {
		return resetButton;
	}
	
	public ViewGroup getDrawer() {
		return drawer;
	}

	public VerticalSeekBar getSeekBar() {
		return seekBar;
	}

	/**
	 * Maps the 0..1791 seek bar progress to colors along the gradient path and back.
	 */
	private IProgressValueConverter<Integer> progressConverter = new IProgressValueConverter<Integer>() {

		@Override
		public int valueToProgress(Integer value, int maxProgress) {
			// r and g select the segment, and the changing channel gives the offset inside it.
			// Example: rgb(255,0,88) gives 4*256+88 = 1112.
			int r = Color.red(value);
			int g = Color.green(value);
			int b = Color.blue(value);
			if (r == 0) {
				if (g == 0) {
					return b;
				} else if (g == 255) {
					return 2 * 256 + b;
				} else {
					return 256 + g;
				}
			} else if (r == 255) {
				if (g == 0) {
					return 4 * 256 + b;
				} else if (g == 255) {
					return 6 * 256 + b;
				} else {
					return 5 * 256 + g;
				}
			} else {
				return 3 * 256 + r;
			}
		}

		@Override
		public Integer progressToValue(int progress, int maxProgress) {
			// There are seven segments of 256 steps: black→blue, blue→green, green→cyan, cyan→red,
			// red→magenta, magenta→yellow, yellow→white. Example: 600 is in segment 2, so b =
			// 600%256 = 88, giving rgb(0,255,88).
			int r, g, b;
			if (progress < 256) {
				r = 0;
				g = 0;
				b = progress;
			} else if (progress < 2 * 256) {
				r = 0;
				g = progress % 256;
				b = 255 - g;
			} else if (progress < 3 * 256) {
				r = 0;
				g = 255;
				b = progress % 256;
			} else if (progress < 4 * 256) {
				r = progress % 256;
				g = 255 - r;
				b = g;
			} else if (progress < 5 * 256) {
				r = 255;
				g = 0;
				b = progress % 256;
			} else if (progress < 6 * 256) {
				r = 255;
				g = progress % 256;
				b = 255 - g;
			} else if (progress >= 7 * 256) {
				r = 0;
				g = 0;
				b = 0;
			} else {
				r = 255;
				g = 255;
				b = progress % 256;
			}

			// Color.rgb always sets alpha to 255, so every colour from the bar is opaque.
			return Color.rgb(r, g, b);
		}
	};

	public IProgressValueConverter<Integer> getProgressConverter() {
		return progressConverter;
	}

	/**
	 * Open right drawer
	 */
	public void openDrawer() {
		drawerLayout.openDrawer(drawer);
	}

	/**
	 * 7*256-1 = 1791 is the top of progressConverter's range. colorGradient is null until the
	 * layout listener has run.
	 */
	public void showColorSeekBar() {
		// If the layout listener has not run yet, the progress drawable is set to null.
		configureSeekBar(colorGradient, colorThumb,
				OptionSeekBar.COLOR_MAX);
	}

	public void showFiltersList() {
		showOnly(filtersList);
	}

	public void hideAll() {
		// null matches none of the views, so all three are hidden.
		showOnly(null);
	}

	public void showLayersList() {
		showOnly(layersList);
	}

	public void showDefaultSeekBar() {
		// The plain mode uses a 0..100 range.
		configureSeekBar(defaultProgressDrawable, defaultThumb, 100);
	}

	/**
	 * Set title bar height to 7.5% of the screen height
	 */
	private void adjustTitleHeight(Context context) {
		// Example: a 1920 px screen height gives a 144 px title bar.
		ViewGroup.LayoutParams layoutParams = titleContainer.getLayoutParams();
		layoutParams.height = (int) (context.getResources()
				.getDisplayMetrics().heightPixels * 0.075f);
		titleContainer.setLayoutParams(layoutParams);
	}

	public ListView getFiltersList() {
		return filtersList;
	}

	/**
	 * contentWidth is a fraction of drawerWidth, applied as right padding only. Example: 0.25 of
	 * 324 px gives 81 px.
	 */
	public void setDrawerPadding(float contentWidth) {
		// Only the right padding changes, and the other three are kept. A contentWidth of 0
		// removes the right padding.
		int padding = (int) (drawerWidth * contentWidth);
		drawer.setPadding(drawer.getPaddingLeft(), drawer.getPaddingTop(),
				padding, drawer.getPaddingBottom());
	}

	public void showLayersTitled(String name) {
		setTitle(name);
		showLayersList();
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawer);
	}

	public void setTitle(String name) {
		title.setText(name);
	}

	/**
	 * Track, thumb and max are always set together, so they never mix settings from the two modes.
	 */
	private void configureSeekBar(Drawable background, Drawable thumb, int max) {
		// Because the container is shown first, each reconfiguration also hides both lists.
		showOnly(seekBarContainer);
		seekBar.setProgressDrawable(background);
		seekBar.setThumb(thumb);
		seekBar.setMax(max);
	}

	/**
	 * Hidden views use INVISIBLE rather than GONE, so each keeps its layout space and the drawer
	 * does not resize when switching.
	 */
	protected void showOnly(View viewToShow) {
		View[] views = new View[] { layersList, filtersList, seekBarContainer };
		for (View view : views) {
			view.setVisibility(viewToShow == view ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	public void setLayers(List<Layer> layers) {
		// The adapter holds this.layers, so a new list is copied into it.
		if (layers != this.layers) {
			this.layers.clear();
			this.layers.addAll(layers);
		}
		layersAdapter.notifyDataSetChanged();
	}
}
