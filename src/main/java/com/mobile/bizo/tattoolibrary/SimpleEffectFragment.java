/*
 * Runs the simple-mode tattoo editing screen: a horizontal options list sends each choice to
 * handleOption, which shows at most one detail panel (seek bar, filters, flip, tattoo or eraser)
 * through updateDetailPanels. One seek bar is shared by the zoom, default and colour settings, so
 * every setup path first detaches the old listener and restores or swaps its drawables. The effect
 * view's action listener is wrapped so that pinch zooming selects the zoom option and keeps the
 * zoom seek bar in step. The selected option survives recreation: onSaveInstanceState stores it,
 * onCreateView reads it into pendingOption, and onResume reapplies it once the adapter exists. A
 * full-screen tutorial pager sits over the editor until it is closed or finished, and closing it
 * marks it as seen.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class SimpleEffectFragment extends EffectFragment {

	/**
	 * Bundle key under which the selected OptionElement is saved, and from which it is read back
	 * in onCreateView.
	 */
	protected static final String OPTIONS_LIST_SELECTION_KEY = "optionsListSelection";

	/**
	 * Four options handled by this class in handleOption; the rest of the list comes from
	 * RightDrawerHelper and goes to the base class.
	 */
	public static final OptionElement FLIP_OPTION = new OptionElement(R.string.option_flip, R.drawable.option_flip, OptionElement.OptionType.FLIP, OptionElement.SupportedLayers.TATTOO, OptionElement.LayoutType.UPPER_ROW);
	public static final OptionElement TATTOO_OPTION = new OptionElement(R.string.option_tattoo, R.drawable.option_tattoo, OptionElement.OptionType.TATTOO, OptionElement.SupportedLayers.TATTOO, OptionElement.LayoutType.UPPER_ROW);
	public static final OptionElement ERASE_OPTION = new OptionElement(R.string.option_erase, R.drawable.option_erase, OptionElement.OptionType.ERASE, OptionElement.SupportedLayers.TATTOO, OptionElement.LayoutType.UPPER_ROW);
	public static final OptionElement ZOOM_OPTION = new OptionElement(R.string.option_zoom, R.drawable.option_zoom, OptionElement.OptionType.ZOOM, OptionElement.SupportedLayers.TATTOO, OptionElement.LayoutType.UPPER_ROW);

	protected RecyclerView optionsList;

	protected OptionsListAdapter optionsAdapter;

	protected ViewGroup optionsDetails;

	protected ViewGroup seekBarContainer;

	protected OptionSeekBar seekBar;

	protected View resetButton;

	protected ViewGroup filtersContainer;

	protected FilterSimpleList filtersList;

	protected FilterItemAdapter filterAdapter;

	protected Drawable progressDrawable;

	protected Drawable seekBarThumb;

	protected Drawable colorSeekBarThumb;

	protected Drawable gradientDrawable;

	protected ViewGroup tattooContainer;

	protected ViewGroup eraseContainer;

	/**
	 * Selection restored from saved state, held until onResume applies it, then set back to null
	 * so it runs only once.
	 */
	protected OptionElement pendingOption;

	protected View addTattooButton;

	/**
	 * Built with 0.5, 1.0 and 2.0, but zoomToProgress and the zoom listener overwrite min, middle
	 * and max with the effect view's limits before every conversion.
	 */
	protected LinearProgressFloatConverter zoomConverter = new LinearProgressFloatConverter(0.5f, 1.0f, 2.0f);

	protected View tutorialNextButton;

	protected ViewGroup tutorialTopBar;

	protected ViewGroup flipContainer;

	protected View tutorialCloseButton;

	protected CircleIndicator tutorialIndicator;

	protected ViewPager tutorialPager;

	protected ViewGroup tutorialContainer;

	@Override
	protected int getLayoutResId() {
		return R.layout.effect_simple_activity;
	}

	@Override
	protected boolean isTutorialNeeded() {
		// Needed while the settings switch is on or the simple tutorial has never been marked
		// shown; hideTutorial(true) clears both conditions.
		return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isSimpleTutorialEverShowed(this.getContext());
	}

	@Override
	public void onCloseRequested() {
		// The close request first dismisses a visible tutorial, and only a second request reaches
		// the base close handling.
		if(tutorialContainer.getVisibility() == View.VISIBLE) {
			hideTutorial(true);
		} else {
			super.onCloseRequested();
		}
	}

	@Override
	protected void undo() {
		// After the base undo, a seek bar shown for a selected option in tattoo mode is rebuilt by
		// running handleOption again, so the panel reflects the undone state.
		super.undo();
		boolean seekBarVisible = seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE;
		OptionElement selectedOption = optionsAdapter != null ? optionsAdapter.getSelectedOption() : null;
		if (isTattooMode() && seekBarVisible && selectedOption != null) {
			handleOption(selectedOption);
		}
	}

	@Override
	protected void showFilters() {
		updateDetailPanels(filtersContainer);
		super.showFilters();
	}

	@Override
	protected LowerButton createLowerButton(View buttonsContainer, int viewId, int iconResId, String name, View.OnClickListener clickListener) {
		// Only the delete and share ids produce a button, each wired to this layout's own
		// container, icon and text views; any other id returns null. The delete button ignores the
		// passed name and uses its own label string.
		if (viewId == R.id.effect_delete) {
			ViewGroup buttonContainer = (ViewGroup) buttonsContainer.findViewById(R.id.simple_effect_delete_tattoo_container);
			View buttonIconView = buttonsContainer.findViewById(R.id.simple_effect_delete_tattoo);
			TextFitTextView textView = (TextFitTextView) buttonsContainer.findViewById(R.id.simple_effect_delete_tattoo_text);
			LowerButton lowerButton = new LowerButton(buttonContainer, buttonIconView, textView);
			bindLowerButton(lowerButton, iconResId, this.getString(R.string.simple_effect_delete_tattoo), clickListener);
			return lowerButton;
		} else if (viewId == R.id.effect_share) {
			ViewGroup buttonContainer = (ViewGroup) buttonsContainer.findViewById(R.id.simple_effect_share_container);
			View buttonIconView = buttonsContainer.findViewById(R.id.simple_effect_share);
			TextFitTextView textView = (TextFitTextView) buttonsContainer.findViewById(R.id.simple_effect_share_text);
			LowerButton lowerButton = new LowerButton(buttonContainer, buttonIconView, textView);
			bindLowerButton(lowerButton, iconResId, name, clickListener);
			return lowerButton;
		}

		return null;
	}

	@Override
	protected OptionLayout handleOption(OptionElement option) {

		OptionElement.OptionType type = option.type;

		// Each of the four local option types opens its panel and returns the same OptionLayout;
		// every other type is left to the base class.
		if (type == OptionElement.OptionType.FLIP) {
			showFlipDetails();

			return new OptionLayout(false, true);
		} else if (type == OptionElement.OptionType.TATTOO) {
			showTattooDetails();

			return new OptionLayout(false, true);
		} else if (type == OptionElement.OptionType.ERASE) {
			showEraseDetails();

			return new OptionLayout(false, true);
		} else if (type == OptionElement.OptionType.ZOOM) {
			showZoomSeekBar();

			return new OptionLayout(false, true);
		} else
			return super.handleOption(option);
	}

	protected void showZoomSeekBar() {
		setupSeekBarWithMax(new EffectFragment.EffectSeekBarListener() {
			// A new listener, and so a fresh active flag, is made on each call, so every time the
			// zoom seek bar opens the position is recorded once again.
			private boolean active = true;

			// Runs only on the first interaction of this seek bar session.
			private void finishOnce() {
				if (!active)
					return;
				active = false;
				EffectEditor editor = effectView.getCurrentTattoo();
				if (editor != null)
					editor.recordPositionAction();
				refreshEditState();
			}

			@Override
			public void onReset() {
				finishOnce();

				effectView.setCurrentZoom(effectView.getOrgZoom());
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic changes are ignored, such as the setProgress calls in
				// syncZoomSeekBar, so syncing the bar never feeds back into setCurrentZoom.
				if (!fromUser)
					return;

				// The converter limits are reloaded from the effect view before each conversion
				// rather than kept from an earlier call.
				zoomConverter.setMinValue(effectView.getMinZoom());
				zoomConverter.setMiddleValue(1f);
				zoomConverter.setMaxValue(effectView.getMaxZoom());
				effectView.setCurrentZoom(zoomConverter.progressToValue(progress, seekBar.getMax()));
			}

			@Override
			public int getProgress(SeekBar seekBar) {
				return zoomToProgress(seekBar);
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int progress) {
				finishOnce();
			}
		}, 1000);
	}

	protected void setupMenuButton(View root) {
		ViewGroup menuButton = ((ViewGroup) root.findViewById(R.id.simple_effect_menu_container));
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCloseRequested();
			}
		});

		TextFitTextView saveText = (TextFitTextView) root.findViewById(R.id.simple_effect_menu_text);
		// The label is registered with the shared text fit helper so its size is fitted along with
		// the other texts.
		textFitHelper.add(saveText);
	}

	protected void captureSeekBarDrawables() {
		// The seek bar's original progress drawable and thumb are kept so setupSeekBarWithMax can
		// restore them after attachColorSeekBar has swapped them.
		progressDrawable = seekBar.getProgressDrawable();
		seekBarThumb = seekBar.getThumb();
		colorSeekBarThumb = getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);

		// The color gradient can be built only once the seek bar has been laid out.
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int bitmapWidth = seekBar.getWidth();

				// While the width is still 0 the listener stays registered and waits for a later
				// layout pass.
				if (bitmapWidth > 0) {
					// The eight colours are spread evenly across the full seek bar width because
					// the positions array is null; CLAMP repeats the end colours beyond the edges.
					Shader colorShader = new LinearGradient(0.0f, 0, bitmapWidth, 0, new int[]{Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE}, null, Shader.TileMode.CLAMP);
					// All eight radii are 15 dp, which rounds all four corners on both axes; at a
					// density of 3 this gives 45 px.
					int r = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
					float[] radiuses = new float[8];
					Arrays.fill(radiuses, r);
					ShapeDrawable colorBackgroundGradient = new ShapeDrawable(new RoundRectShape(radiuses, null, null));
					colorBackgroundGradient.getPaint().setShader(colorShader);

					gradientDrawable = colorBackgroundGradient;

					// Removed after the first non-zero width, so the gradient is built only once
					// per captured seek bar.
					seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	protected void setupTutorial(View root) {
		tutorialContainer = (ViewGroup) root.findViewById(R.id.effect_simple_tutorialContainer);
		// Returning true takes every touch on the overlay, so the editor underneath gets none
		// while the tutorial is visible.
		tutorialContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		TutorialPagerAdapter adapter = new TutorialPagerAdapter(getContext());
		tutorialPager = (ViewPager) root.findViewById(R.id.effect_simple_tutorialPager);
		tutorialPager.setAdapter(adapter);

		int width = getResources().getDisplayMetrics().widthPixels;
		// A margin of a third of the screen width between pages, for example 360 px on a 1080 px
		// wide screen.
		tutorialPager.setPageMargin(width / 3);

		tutorialTopBar = (ViewGroup) root.findViewById(R.id.effect_simple_tutorialUpperBarContainer);

		tutorialIndicator = (CircleIndicator) root.findViewById(R.id.effect_simple_tutorialIndicator);
		tutorialIndicator.setViewPager(tutorialPager);

		tutorialCloseButton = root.findViewById(R.id.effect_simple_tutorialClose);
		tutorialCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTutorial(true);
			}
		});

		tutorialNextButton = root.findViewById(R.id.effect_simple_tutorialNext);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// On the last page the button closes the tutorial instead of advancing; with three
				// pages, index 2 >= 2 closes it. A tap on a page does the same through the shared
				// runnable.
				if(tutorialPager.getCurrentItem() >= tutorialPager.getAdapter().getCount() - 1) {
					hideTutorial(true);
				} else {
					tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
				}
			}
		};

		tutorialNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runnable.run();
			}
		});

		adapter.setPageListener(new TutorialPagerAdapter.PageClickListener() {
			@Override
			public void onPageClick(int position) {
				runnable.run();
			}
		});

		// Hidden without marking it seen, so the stored settings stay as they are.
		if(!isTutorialNeeded()) {
			hideTutorial(false);
		}
	}

	protected void showEraseDetails() {
		updateDetailPanels(eraseContainer);
	}

	protected void setupTattooOptions(View root) {
		TextFitGroup textAutoFit = new TextFitGroup();

		{
			ViewGroup editButton = (ViewGroup) root.findViewById(R.id.effect_simple_options_details_tattoo_edit);
			bindDetailButton(editButton, R.drawable.option_tattoo_edit, R.string.effect_edit, textAutoFit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editTattoo();
				}
			});
		}

		{
			ViewGroup resetButton = (ViewGroup) root.findViewById(R.id.effect_simple_options_details_tattoo_reset);
			bindDetailButton(resetButton, R.drawable.option_tattoo_reset, R.string.option_reset, textAutoFit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset runs the shared reset option through handleOption, and refreshes the
					// edit state only when the returned layout asks for it.
					if (handleOption(RightDrawerHelper.resetOption).refreshUi) {
						refreshEditState();
					}
				}
			});
		}

		{
			ViewGroup removeButton = (ViewGroup) root.findViewById(R.id.effect_simple_options_details_tattoo_delete);
			bindDetailButton(removeButton, R.drawable.option_tattoo_delete, R.string.simple_effect_delete_tattoo, textAutoFit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// After deletion the selection is cleared and every panel hidden, which also
					// returns from erase to move mode if the eraser panel was open.
					deleteTattoo();
					if (optionsAdapter != null) {
						optionsAdapter.setSelectedOption(null);
						updateDetailPanels(null);
					}
				}
			});
		}
	}

	protected void showFlipDetails() {
		updateDetailPanels(flipContainer);
	}

	@Override
	protected void bindLayerList(boolean selectFirst) {
		super.bindLayerList(selectFirst);
		if (optionsAdapter != null) {
			// The adapter filters its entries through this fragment's accept, so rate and share
			// drop out in tattoo mode.
			optionsAdapter.setOptionFilter(this);
			// With selectFirst the selection is cleared first; then a remaining selection reopens
			// its panel, and no selection hides all panels.
			if (selectFirst)
				optionsAdapter.setSelectedOption(null);
			OptionElement selection = optionsAdapter.getSelectedOption();
			if (selection != null)
				handleOption(selection);
			else
				updateDetailPanels(null);
		}
	}

	protected void showTattooDetails() {
		updateDetailPanels(tattooContainer);
	}

	@Override
	protected void save(boolean share) {
		super.save(share);
		// Records a statistics event for each save, whether it is a plain save or a share.
		MainActivity.sendStatEvent(getContext(), "photo_save_simple", 1L);
	}

	protected void showTutorial() {
		// Always starts from the first page, without the page change animation.
		tutorialPager.setCurrentItem(0, false);
		tutorialContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void updateButtons(boolean isPhotoEdited) {
		super.updateButtons(isPhotoEdited);
		updateModeButtons();
	}

	protected void hideTutorial(boolean markSeen) {
		tutorialContainer.setVisibility(View.GONE);
		if(markSeen) {
			// Both flags are written so that isTutorialNeeded returns false until the setting is
			// turned on again.
			SettingsFragment.setTutorialEnabled(this.getContext(), false);
			UsageManager.setSimpleTutorialEverShowed(this.getContext(), true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read before super.onCreateView, but only applied in onResume, after optionsAdapter has
		// been created.
		pendingOption = savedInstanceState != null ? (OptionElement) savedInstanceState.getSerializable(OPTIONS_LIST_SELECTION_KEY) : null;

		View root = super.onCreateView(inflater, container, savedInstanceState);

		// On the first moving touch: on empty space outside photo mode it switches to edit mode
		// with index 0; on a tattoo that is not the current one, or on any tattoo outside tattoo
		// mode, it selects that tattoo by its index. A hit layer missing from the list (index -1)
		// is ignored.
		effectView.setFirstMoveTouchLayerSelect(true);
		effectView.setFirstMoveTouchCallback(new EffectView.FirstMoveTouchCallback() {

			@Override
			public void onFirstMoveTouch(EffectEditor hitLayer,
										 EffectEditor selectedLayer) {

				if (hitLayer == null) {
					if (!isPhotoMode())
						setEditMode(true, 0);
				} else if (!isTattooMode() || hitLayer != selectedLayer) {
					int i = effectView.getTattoos().indexOf(hitLayer);
					if (i >= 0) {
						setEditMode(false, i);
					}
				}
			}
		});

		// The previous listener is kept and every callback forwards to it first, so the base
		// behaviour is unchanged and only the zoom callbacks add seek bar syncing.
		final EffectView.ActionListener oldActionListener = effectView.getActionListener();
		effectView.setActionListener(new EffectView.ActionListener() {

			private void syncZoomSeekBar() {
				// The bar is moved only while zoom is the selected option, since the same seek bar
				// serves other options.
				OptionElement selection = optionsAdapter != null ? optionsAdapter.getSelectedOption() : null;
				if (selection != null && selection.type == OptionElement.OptionType.ZOOM)
					seekBar.setProgress(zoomToProgress(seekBar));
			}

			@Override
			public void onPositionChanged(float nx, float ny) {
				if (oldActionListener != null)
					oldActionListener.onPositionChanged(nx, ny);
			}

			@Override
			public void onActionBegin() {
				if (oldActionListener != null)
					oldActionListener.onActionBegin();
			}

			@Override
			public void onActionCancel() {
				if (oldActionListener != null)
					oldActionListener.onActionCancel();
			}

			@Override
			public void onDragStart() {
				if (oldActionListener != null)
					oldActionListener.onDragStart();
			}

			@Override
			public void onZoomChange() {
				if (oldActionListener != null)
					oldActionListener.onZoomChange();
				syncZoomSeekBar();
			}

			@Override
			public void onZoomEnd() {
				if (oldActionListener != null)
					oldActionListener.onZoomEnd();
				syncZoomSeekBar();
			}

			@Override
			public void onZoomStart() {
				if (oldActionListener != null)
					oldActionListener.onZoomStart();
				syncZoomSeekBar();

				// Starting a pinch zoom selects the zoom option in the list and opens its seek
				// bar, without going through the list's selection listener.
				if (optionsAdapter != null) {
					optionsAdapter.setSelectedOption(ZOOM_OPTION);
					handleOption(ZOOM_OPTION);
				}
			}

			@Override
			public void onTattooChanged() {
				if (oldActionListener != null)
					oldActionListener.onTattooChanged();
			}

			@Override
			public void onActionEnd() {
				if (oldActionListener != null)
					oldActionListener.onActionEnd();
			}
		});

		addTattooButton = root.findViewById(R.id.simple_effect_add_tattoo);
		addTattooButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addTattoo();
			}
		});

		optionsList = (RecyclerView) root
				.findViewById(R.id.effect_simple_options_list);

		// List order is the display order in the options bar.
		List<OptionElement> options = Arrays.asList(
				TATTOO_OPTION,
				ERASE_OPTION,
				ZOOM_OPTION,
				RightDrawerHelper.opacityOption,
				RightDrawerHelper.heightOption,
				RightDrawerHelper.widthOption,
				FLIP_OPTION,
				RightDrawerHelper.colorOption,
				RightDrawerHelper.contrastOption,
				RightDrawerHelper.brightnessOption,
				RightDrawerHelper.rotateCcwOption,
				RightDrawerHelper.rotateCwOption,
				RightDrawerHelper.filtersOption,

				RightDrawerHelper.rateOption,
				RightDrawerHelper.shareOption);

		// Copied into an ArrayList because Arrays.asList returns a fixed-size list.
		List<OptionElement> modifiableOptions = new ArrayList<>(options);

		// Item height is 9% of the screen height and width is 1.3 times that; on a 1920 px high
		// screen that gives 172 x 223 px.
		int optionHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.09f);
		optionsAdapter = new OptionsListAdapter(getContext(), modifiableOptions, new Point((int) (optionHeight * 1.3f), optionHeight), -1);
		optionsList.setAdapter(optionsAdapter);
		optionsAdapter.setOnOptionSelectedListener(new OptionsListAdapter.OnOptionSelectedListener()
		{
			@Override
			public boolean onOptionSelected(OptionElement option, int position)
			{
				OptionElement.OptionType type;
				boolean isOpen;

				// Any undo bars still showing are dismissed as soon as an option is chosen.
				dismissUndoBars();

				if (handleOption(option).refreshUi) {
					refreshEditState();
				}

				// Options that keep a details panel open stay selected.
				type = option.type;
				isOpen = (type == OptionElement.OptionType.TATTOO) || (type == OptionElement.OptionType.ERASE) || (type == OptionElement.OptionType.ZOOM) || (type == OptionElement.OptionType.OPACITY) || (type == OptionElement.OptionType.HEIGHT) || (type == OptionElement.OptionType.WIDTH) || (type == OptionElement.OptionType.FLIP) || (type == OptionElement.OptionType.COLOR) || (type == OptionElement.OptionType.BRIGHTNESS) || (type == OptionElement.OptionType.CONTRAST) || (type == OptionElement.OptionType.BLUR) || (type == OptionElement.OptionType.FILTERS);
				if (!isOpen) {
					updateDetailPanels(null);
				}
				// Any type missing from the list above hides every panel and returns false, so
				// that entry does not stay selected.
				return isOpen;
			}
		});

		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		optionsList.setLayoutManager(manager);

		optionsDetails = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details);
		seekBarContainer = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details_seekbar_container);
		seekBar = (OptionSeekBar) root
				.findViewById(R.id.effect_simple_options_details_seekbar);
		resetButton = root
				.findViewById(R.id.effect_simple_options_details_reset);

		// Must run after seekBar is found and before any seek bar setup, because
		// setupSeekBarWithMax puts back the drawables captured here.
		captureSeekBarDrawables();

		tattooContainer = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details_tattoo_container);
		setupTattooOptions(root);

		eraseContainer = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details_erase_container);
		setupEraserOptions(root);

		flipContainer = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details_flip_container);
		setupFlipOptions(root);

		filtersContainer = (ViewGroup) root
				.findViewById(R.id.effect_simple_options_details_filters_container);
		filtersList = (FilterSimpleList) root
				.findViewById(R.id.effect_simple_options_details_filters);

		// Filter items are 8% of the screen height, with width 1.125 times that; 1920 px gives 153
		// x 172 px.
		int filterButtonHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.08f);
		// indexOf returns -1 when the saved filter is not one of the EffectFilter values.
		int selectedFilter = Arrays.asList(EffectFilter.values()).indexOf(getSavedFilter());
		filterAdapter = new FilterItemAdapter(getContext(), Arrays.asList(EffectFilter.values()), new Point((int) (filterButtonHeight * 1.125f), filterButtonHeight), selectedFilter);
		filtersList.setAdapter(filterAdapter);

		filterAdapter.setListener(new FilterItemAdapter.OnFilterSelectedListener() {
			@Override
			public void onFilterSelected(EffectFilter filter, int position) {
				setFilter(filter);
			}
		});

		manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		filtersList.setLayoutManager(manager);

		setupMenuButton(root);

		ViewGroup undoButtonContainer = ((ViewGroup) root.findViewById(R.id.simple_effect_undo_container));
		undoButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				undo();
			}
		});

		// The base undo button is made inert; undo runs through the surrounding container's click
		// handler, which calls this class's undo.
		undoButton.setOnClickListener(null);
		undoButton.setClickable(false);

		// The first bind keeps any selection, then all panels are hidden; the saved selection is
		// reopened later in onResume.
		bindLayerList(false);
		updateDetailPanels(null);

		setupTutorial(root);

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Adapters and seek bar drawables are detached from views that are being destroyed; the
		// drawables held in this class's fields are not cleared.
		if(filtersList != null) {
			filtersList.setAdapter(null);
			filterAdapter = null;
		}

		if(optionsList != null) {
			optionsList.setAdapter(null);
			optionsAdapter = null;
		}

		if(seekBar != null) {
			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The restored selection is marked in the list and its panel opened, once per restore.
		if (optionsAdapter != null && pendingOption != null) {
			optionsAdapter.setSelectedOption(pendingOption);
			handleOption(pendingOption);
			pendingOption = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while the adapter exists; when nothing is selected, the value stored is null.
		if (optionsAdapter != null)
			outState.putSerializable(OPTIONS_LIST_SELECTION_KEY, optionsAdapter.getSelectedOption());
	}

	@Override
	protected void attachSeekBar(EffectFragment.EffectSeekBarListener listener) {
		// The seek bar and this layout's reset button are bound before the base class attaches the
		// listener.
		bindSeekBar(listener, seekBar, resetButton);
		super.attachSeekBar(listener);
	}

	// Shows only the given panel; entering or leaving the eraser panel switches the touch mode.
	protected void updateDetailPanels(View target) {
		// The boxed value is null only when eraseContainer is null, and that case skips the mode
		// checks below, so it is never unboxed as null.
		Boolean wasEraserVisible = eraseContainer != null ? eraseContainer.getVisibility() == View.VISIBLE : null;

		// Panels other than the target become INVISIBLE rather than GONE, so they keep their space
		// in the layout; a null target hides all of them.
		for (View container : new View[]{seekBarContainer, filtersContainer, flipContainer, tattooContainer, eraseContainer}) {
			if (container != null)
				container.setVisibility(target == container ? View.VISIBLE : View.INVISIBLE);
		}

		if (eraseContainer != null) {
			// The mode changes only on a transition; for example, moving from the eraser panel to
			// the flip panel sets MOVE, while staying on the eraser panel changes nothing.
			if (wasEraserVisible && eraseContainer.getVisibility() != View.VISIBLE)
				setMode(Mode.MOVE);
			else if (!wasEraserVisible && eraseContainer.getVisibility() == View.VISIBLE)
				setMode(Mode.ERASE);
		}
	}

	protected void bindOptionButton(ViewGroup container, int iconResId, int labelResId, final OptionElement option, TextFitGroup autoResizeHelper) {
		bindDetailButton(container, iconResId, labelResId, autoResizeHelper, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shared by the detail buttons that run an option directly, such as the two flip
				// directions, refreshing only when the returned layout asks for it.
				if (handleOption(option).refreshUi) {
					refreshEditState();
				}
			}
		});
	}

	protected void setupFlipOptions(View root) {
		// Both flip labels share one TextFitGroup, so they are fitted together.
		TextFitGroup textAutoFit = new TextFitGroup();

		{
			ViewGroup flipHorContainer = (ViewGroup) root.findViewById(R.id.effect_simple_options_details_flip_hor);
			bindOptionButton(flipHorContainer, R.drawable.option_flip_horizontal, R.string.option_flip_horizontal, RightDrawerHelper.flipHorizontalOption, textAutoFit);
		}

		{
			ViewGroup flipVerContainer = (ViewGroup) root.findViewById(R.id.effect_simple_options_details_flip_ver);
			bindOptionButton(flipVerContainer, R.drawable.option_flip_vertical, R.string.option_flip_vertical, RightDrawerHelper.flipVerticalOption, textAutoFit);
		}
	}

	protected void bindDetailButton(ViewGroup container, int iconResId, int labelResId, TextFitGroup autoResizeHelper, View.OnClickListener clickListener) {
		ImageView icon = (ImageView) container.findViewById(R.id.simple_option_detail_button_icon);
		TextFitTextView label = (TextFitTextView) container.findViewById(R.id.simple_option_detail_button_text);

		container.setOnClickListener(clickListener);
		icon.setImageResource(iconResId);
		// Only the first line break is removed, with no space put in its place ("A\nB" becomes
		// "AB"), so the label can be shown on one line.
		String text = getString(labelResId).replaceFirst("\n", "");
		label.setMaxLines(1);
		label.setText(text);
		autoResizeHelper.add(label);
	}

	@Override
	protected void attachDefaultSeekBar(EffectFragment.EffectSeekBarListener listener) {
		// The default range for option seek bars is 0 to 100.
		setupSeekBarWithMax(listener, 100);
	}

	@Override
	protected void positionUndoBar(UndoBarController.UndoBar undoBar) {
		LinearLayout barView = undoBar.getContainer();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) barView.getLayoutParams();
		if (params != null) {
			// Raises the undo bar by 10% of the screen height above the bottom, for example 192 px
			// on a 1920 px screen; a bar without margin parameters is left where it is.
			params.bottomMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.1f);
			barView.setLayoutParams(params);
		}
	}

	protected void setupEraserOptions(View root) {
		View resetButton = root
				.findViewById(R.id.effect_simple_options_details_eraser_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The eraser's reset clears the current tattoo through the effect view, then
				// refreshes the edit state so the change shows.
				effectView.clearCurrentTattoo();
				refreshEditState();
			}
		});

		View closeButton = root
				.findViewById(R.id.effect_simple_options_details_eraser_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing clears the selection and hides the eraser panel, and that transition in
				// updateDetailPanels switches back to move mode.
				if (optionsAdapter != null) {
					optionsAdapter.setSelectedOption(null);
					updateDetailPanels(null);
				}
			}
		});
	}

	protected void setupSeekBarWithMax(EffectFragment.EffectSeekBarListener listener, int max) {
		// The old listener is removed first so it gets no callbacks while the drawables and range
		// are changed for the new use.
		seekBar.setOnSeekBarChangeListener(null);
		// Restores the drawables captured in captureSeekBarDrawables, because attachColorSeekBar swaps in
		// the colour gradient and thumb.
		seekBar.setProgressDrawable(progressDrawable);
		seekBar.setThumb(seekBarThumb);
		seekBar.setMax(max);
		// Showing the seek bar panel also leaves erase mode if the eraser panel was open.
		updateDetailPanels(seekBarContainer);
		// This must call the base attachDefaultSeekBar, not this class's override: the override
		// calls setupSeekBarWithMax, so dispatching to it here would recurse until the stack
		// overflows.
		super.attachDefaultSeekBar(listener);
	}

	@Override
	protected void attachColorSeekBar(EffectFragment.EffectSeekBarListener listener) {
		// Same order as setupSeekBarWithMax, but with the gradient built once the seek bar was
		// laid out and the colour thumb; the gradient field is still null until that layout pass
		// has run.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgressDrawable(gradientDrawable);
		seekBar.setThumb(colorSeekBarThumb);
		// 7 * 256 - 1 = 1791, the top of the colour converter's range. The gradient built in
		// captureSeekBarDrawables has eight colour stops, which makes seven spans.
		seekBar.setMax(OptionSeekBar.COLOR_MAX);
		updateDetailPanels(seekBarContainer);
		super.attachColorSeekBar(listener);
	}

	protected int zoomToProgress(SeekBar seekBar) {
		// Loads the effect view's current zoom limits, with 1 as the middle value, then maps the
		// current zoom onto the bar's range.
		zoomConverter.setMinValue(effectView.getMinZoom());
		zoomConverter.setMiddleValue(1f);
		zoomConverter.setMaxValue(effectView.getMaxZoom());
		return zoomConverter.valueToProgress(effectView.getCurrentZoom(), seekBar.getMax());
	}

	@Override
	public boolean accept(OptionElement option) {
		// Rate and share are hidden while in tattoo mode; otherwise the base class decides.
		if ((option == RightDrawerHelper.rateOption || option == RightDrawerHelper.shareOption) && isTattooMode())
			return false;

		return super.accept(option);
	}

	@Override
	protected void showTutorial(TutorialManager.TutorialPart part) {
		// The part is ignored: when a tutorial is needed, the whole pager is shown from its first
		// page.
		if(isTutorialNeeded()) {
			this.showTutorial();
		}
	}

    @Override
    public boolean hasDrawers() {
        // This layout has no side drawers; options are reached from the bottom list instead.
        return false;
    }

}
