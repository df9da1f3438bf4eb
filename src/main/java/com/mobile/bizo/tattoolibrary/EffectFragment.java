/*
 * Hosts the editing screen where tattoo layers are placed over a photo. The EffectView holds the
 * layers: index 0 is a transparent base layer that stands for the photo, and user tattoos start at
 * index 1. The fragment switches between editing the photo and editing the active tattoo, and
 * between move and erase tools. Options picked in the right drawer go through handleOption, which
 * binds a shared left-drawer seek bar to a listener for one property. Save, rotate, add and close
 * requests go to the host activity, which answers through ResultCallback; the busy flag blocks new
 * requests until then. The layer list, edit layer index and filter are kept in MainActivity and in
 * the fragment arguments, so they outlast view recreation.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.tattoolibrary.RotateBitmapTask.RotationAngle;
import com.mobile.bizo.tattoolibrary.TutorialManager.TutorialPart;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.undobar.UndoBarController.AdvancedUndoListener;
import com.mobile.bizo.undobar.UndoBarController.UndoBar;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Also acts as the option filter for the right drawer: bindLayerList passes this fragment to the
 * drawer, which then consults accept for each option.
 */
public class EffectFragment extends EffectPanelFragment implements PictureActionListener, RightDrawerHelper.OptionFilter {
	/**
	 * The hosting activity must implement this; onAttach casts to it and fails with a
	 * ClassCastException otherwise. Async requests report back through the ResultCallback they
	 * receive.
	 */
	public interface EffectActionListener {
		void onSaveRequested(EffectFragment source, boolean share, Matrix viewMatrix, EffectFilter editorFilter, ResultCallback callback);

		void onResetRequested(EffectFragment source);

		void onRateRequested(EffectFragment source);

		void onAddTattooRequested(EffectFragment source);

		void onCloseEffect(EffectFragment source);

		void onShareAppRequested(EffectFragment source);

		void onRotateRequested(EffectFragment source, RotationAngle angle, ResultCallback callback);

		void onTutorialRequested(EffectFragment source, TutorialManager.TutorialPart part);
	}

	/**
	 * Handed to the host for save and rotate; the fragment clears busy in its onResult, so the
	 * host is expected to call it once the request ends, whether it succeeded or not.
	 */
	public interface ResultCallback {
		void onResult(boolean success);
	}

	/**
	 * MOVE and ERASE are the tools that setMode accepts. SAVE and SHARE are set directly by save
	 * while a save request is pending.
	 */
	public static enum Mode {
		MOVE(0), ERASE(1), SAVE(2), SHARE(3);

		private int id;

		private Mode(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Linear search over the constants; an id with no matching constant returns null.
		 */
		public static Mode fromId(int id) {
			for (Mode m : values()) {
				if (id == m.getId()) {
					return m;
				}
			}
			return null;
		}
	}

	protected EffectView effectView;
	/**
	 * Current tool, or SAVE/SHARE during a save; previousMode holds the tool to return to after a
	 * successful save.
	 */
	protected Mode mode = Mode.MOVE;
	protected Mode previousMode;
	private EffectMode effectMode = EffectMode.PHOTO;
	/**
	 * Set while a tattoo load, save or rotation is pending; add, edit, share, close and rotate are
	 * ignored while it is true.
	 */
	protected boolean busy;
	private static final float DEFAULT_OPACITY = 0.8f;
	/**
	 * The reset buttons of the bars write these values. Height, contrast and brightness defaults
	 * equal the middle argument of their converters below, and the blur default equals the first
	 * argument of blurConverter.
	 */
	private static final float DEFAULT_CONTRAST = 1, DEFAULT_WIDTH = 1, DEFAULT_HEIGHT = 1, DEFAULT_BRIGHTNESS = 0f, DEFAULT_BLUR = 0.01f;
	/**
	 * Also drives the width bar, so width and height share one range.
	 */
	private LinearProgressFloatConverter heightConverter = new LinearProgressFloatConverter(0.25f, 1f, 3f);
	private LinearProgressFloatConverter contrastConverter = new LinearProgressFloatConverter(0.0f, 1.0f, 5.0f);
	private LinearProgressFloatConverter brightnessConverter = new LinearProgressFloatConverter(-255, 0, 255);
	private LinearProgressFloatConverter blurConverter = new LinearProgressFloatConverter(0.01f, 5, 12.5f);
	public static final int MAX_TATTOOS = 12;
	/**
	 * Factor passed to zoomAtCurrentTattoo; ZOOM_OUT_FACTOR is its inverse, about 0.667, passed to
	 * centerAtZoom.
	 */
	private static final float MAX_ZOOM_IN = 1.5f;
	private static final float ZOOM_OUT_FACTOR = 1.f / 1.5f;
	protected View optionsView, eraseButton, undoButton, moveButton;
	private ImageView zoomInButton, zoomOutButton;
	/**
	 * A tattoo that arrived before the view existed; onCreateView replays it as its last step.
	 */
	private TattooSource pendingTattoo;
	private SeekBar eraserSizeBar;
	private LinearProgressFloatConverter eraserSizeConverter;
	private int labelColor, labelDisabledColor;
	private TextFitTextView moveLabel, eraseLabel, undoLabel;
	private EffectActionListener actionListener;
	protected TextFitGroup textFitHelper = new TextFitGroup();

	private LowerButton deleteButton, editButton, addButton, shareButton;

	private long lastSaveTime;
	private EraseImagePreview erasePreview;
	private LinearLayout erasePreviewContainer;
	/**
	 * Set when releaseBaseTattoo hands the selected source over for restoring; showTutorial then
	 * skips the SECOND part.
	 */
	private boolean tattooRestorePending;
	private UndoBar deleteUndoBar, resetUndoBar;
	/**
	 * Picture id of the layer replaced by resetTattoo while its undo bar is open, or -1 when none;
	 * findFreeTattooId avoids it so undo can put the original back without an id clash.
	 */
	private int resetTattooId = -1;

	/**
	 * Per-instance flags, so each "Session" stat event is sent at most once for the life of this
	 * fragment.
	 */
	private boolean deleteTattooTracked = false, switchLayerTracked = false, undoAddTracked = false;
	/**
	 * Minimum gap between a successful save and the next share click.
	 */
	private static final long SAVE_DELAY_MS = 1000;
	/**
	 * Argument keys; values stored under them survive fragment recreation.
	 */
	private static final String KEY_EDIT_LAYER_INDEX = "editLayerIndex";
	private static final String KEY_EFFECT_FILTER = "effectFilterSave";

	/**
	 * Returns the smallest id from 1 to MAX_TATTOOS that no selected layer uses and that is not
	 * held by a pending reset. For example, with layer ids 1, 2 and 4 and resetTattooId 3, the
	 * result is 5. When all twelve are taken it returns 13. The -1 added while no reset is pending
	 * never matches an id in that range.
	 */
	private int findFreeTattooId() {
		List<EffectEditor> tattoos = getMainActivity().getSelectedTattoos();
		Set<Integer> usedIds = new HashSet<Integer>();
		for (EffectEditor tattoo : tattoos) {
			usedIds.add(tattoo.getPictureId());
		}
		usedIds.add(resetTattooId);
		for (int i = 1; i <= MAX_TATTOOS; i++) {
			if (!usedIds.contains(i)) {
				return i;
			}
		}
		return MAX_TATTOOS + 1;
	}

	private BitmapInfo getBitmapInfo() {
		return getMainActivity().getBaseBitmapInfo();
	}

	private RightDrawerHelper getLayerController() {
		return getMainActivity().getRightDrawerHelper();
	}

	private LeftDrawerHelper getFilterController() {
		return getMainActivity().getLeftDrawerHelper();
	}

	/**
	 * Fades the options button to fully transparent and back once over two 750 ms passes, to draw
	 * attention to it after a tattoo loads.
	 */
	protected void animateOptionsHint() {
		if (optionsView != null) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(750);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(1);
			animation.setRepeatMode(Animation.REVERSE);
			optionsView.startAnimation(animation);
		}
	}

	protected Bitmap getBaseBitmap() {
		BitmapInfo bitmapInfo = getBitmapInfo();
		if (bitmapInfo != null) {
			return bitmapInfo.getBitmap();
		}
		return null;
	}

	/**
	 * Baseline eraser radius, one twelfth of the screen width; a 1080 px wide screen gives 90 px.
	 */
	protected float getDefaultEraseRadius() {
		return (float) getResources().getDisplayMetrics().widthPixels / 12;
	}

	/**
	 * -1 means the next loaded tattoo is added as a new layer; a value above 0 makes
	 * onTattooLoaded replace the layer at that index instead.
	 */
	protected int getEditLayerIndex() {
		return getArguments().getInt(KEY_EDIT_LAYER_INDEX, -1);
	}

	/**
	 * Falls back to EffectFilter.NONE when no filter has been stored in the arguments yet.
	 */
	protected EffectFilter getSavedFilter() {
		EffectFilter filter = (EffectFilter) getArguments().getSerializable(KEY_EFFECT_FILTER);
		return filter == null ? EffectFilter.NONE : filter;
	}

	protected int getLayoutResId() {
		return R.layout.effect_activity;
	}

	@Override
	public boolean accept(OptionElement optionElement) {
		// Rotation is refused on the photo layer once the view holds more than the base layer.
		// Contrast and brightness are offered only for a colored tattoo layer. Everything else is
		// decided by RightDrawerHelper.
		OptionElement.SupportedLayers editedLayer = isPhotoMode() ? SupportedLayers.PHOTO : SupportedLayers.TATTOO;
		// Rotation turns the whole photo, so it is refused on the photo layer while the view holds
		// any tattoo above the base layer.
		if (optionElement.type == OptionType.ROTATE_CCW || optionElement.type == OptionType.ROTATE_CW) {
			if (editedLayer == SupportedLayers.PHOTO && effectView.getTattoosCount() > 1) {
				return false;
			}
		} else if (optionElement.type == OptionType.CONTRAST || optionElement.type == OptionType.BRIGHTNESS) {
			EffectEditor tattoo = effectView.getCurrentTattoo();
			return editedLayer == SupportedLayers.TATTOO && tattoo != null && tattoo.isColored();
		}
		return RightDrawerHelper.isSupported(optionElement, editedLayer);
	}

	protected void dismissUndoBars() {
		tryClearUndoBar(deleteUndoBar);
		tryClearUndoBar(resetUndoBar);
	}

	/**
	 * Runs at the end of initEffectView. When the activity still has a selected source, the view
	 * shows the cached base bitmap and at least one layer exists, the source moves to the
	 * activity's restored slot and the selected slot is cleared, so it is not added again on the
	 * next init.
	 */
	protected void releaseBaseTattoo() {
		MainActivity activity = getMainActivity();
		TattooSource tattooSource = activity.getSelectedSource();
		boolean cachedBaseBitmapUsed = getBaseBitmap() != null && effectView.getBaseBitmap() == getBaseBitmap();
		boolean userTattooAdded = effectView.getTattoosCount() > 0;

		if (tattooSource != null && cachedBaseBitmapUsed && userTattooAdded) {
			tattooRestorePending = true;
			activity.setRestoredTattooSource(tattooSource);
			activity.setSelectedSource(null);
		}
	}

	/**
	 * Wires the right-drawer option list. A click on an item logs it, counts its use, closes that
	 * drawer and runs handleOption. The returned flags decide whether the undo state is refreshed
	 * and whether the left drawer opens titled with the option's name.
	 */
	protected void setupOptionsList() {
		final ListView optionsList = getLayerController().getOptionsListView();
		disallowParentInterceptOnTouch(optionsList);
		optionsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against clicks delivered after the fragment has left its activity or
				// while it is being removed.
				if (getMainActivity() != null && !isRemoving()) {
					getMainActivity().setLastAction("effect");
					OptionElement optionElement = (OptionElement) parent.getItemAtPosition(position);
					if (optionElement.type == OptionType.SEPARATOR) {
						// Ignore separators
						return;
					}
					logMessage("effect optionClicked=" + optionElement.type.toString());
					UsageManager.incrementLeftDrawerOptionUsage(getMainActivity(), optionElement.type);
					getLayerController().closeDrawer();
					OptionLayout optionLayout = handleOption(optionElement);
					if (optionLayout.refreshUi) {
						refreshEditState();
					}
					if (optionLayout.updateTitle) {
						getFilterController().setTitle(getString(optionElement.nameResId));
						getFilterController().openDrawer();
					}
				}
			}
		});
	}

	protected boolean isPhotoMode() {
		return effectMode == EffectMode.PHOTO;
	}

	protected boolean isTattooMode() {
		return effectMode == EffectMode.TATTOO;
	}

	/**
	 * Shown when the user has the tutorial setting on, or when it has never been shown.
	 */
	protected boolean isTutorialNeeded() {
		return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isTutorialEverShowed(getContext());
	}

	/**
	 * The -1 edit index makes the next loaded tattoo arrive as a new layer rather than replace
	 * one.
	 */
	protected void addTattoo() {
		if (busy) {
			return;
		}
		dismissUndoBars();
		setEditLayerIndex(-1);
		int tattoos = getMainActivity().getSelectedTattoos().size();
		// The base layer is part of the list, so with MAX_TATTOOS at 12 the request goes out only
		// while the list holds 10 or fewer entries; at 11 the toast appears.
		if (tattoos + 1 < MAX_TATTOOS) {
			actionListener.onAddTattooRequested(this);
		} else {
			Toast.makeText(getActivity(), "You can't add more tattoos", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The layer count includes the base layer, so a count of one or less means no user tattoo and
	 * the fragment exits at once; otherwise the host handles the reset request.
	 */
	public void onCloseRequested() {
		if (!busy) {
			if (effectView.getTattoosCount() <= 1) {
				onReset();
			} else {
				actionListener.onResetRequested(this);
			}
		}
	}

	protected void deleteTattoo() {
		dismissUndoBars();
		if (isPhotoMode()) {
			showPhotoActionUnavailable();
		} else if (isTattooMode() && effectView.getActiveTattooIndex() > 0) {
			deleteTattooWithUndo(false);
			// The "Unique" event is sent once per install, guarded by a stored flag, while the
			// "Session" one below is sent once per fragment instance.
			if (!UsageManager.isUsageDeleteUniqueSent(getActivity())) {
				MainActivity.sendStatEvent(getActivity(), "Usage", "Unique", "DeleteTattoo", 1);
				UsageManager.setUsageDeleteUniqueSent(getActivity(), true);
			}
			if (!deleteTattooTracked) {
				MainActivity.sendStatEvent(getActivity(), "Usage", "Session", "DeleteTattoo", 1);
				deleteTattooTracked = true;
			}
		}
	}

	protected void editTattoo() {
		dismissUndoBars();
		if (isPhotoMode()) {
			showPhotoActionUnavailable();
		} else if (isTattooMode() && effectView.getActiveTattooIndex() > 0 && !busy) {
			dismissUndoBars();
			// Stores the active index so the tattoo picked next replaces this layer through
			// copyTattooToLayer.
			setEditLayerIndex(effectView.getActiveTattooIndex());
			actionListener.onAddTattooRequested(this);
		}
	}

	/**
	 * Photo mode undoes the view's own history, tattoo mode the active layer's last recorded
	 * action.
	 */
	protected void undo() {
		if (isPhotoMode()) {
			effectView.undo();
		} else {
			effectView.undoCurrentTattooAction();
		}
		refreshEditState();
	}

	/**
	 * Needs more than the base layer. Returns the removed editor, or null when nothing was
	 * removed, so the caller can offer undo.
	 */
	protected EffectEditor deleteActiveTattoo() {
		if (effectView.getTattoosCount() > 1) {
			EffectEditor removed = effectView.removeCurrentTattoo();
			if (removed != null) {
				updateLayerList();
				// Stays in tattoo mode while a user tattoo remains; when only the base layer is
				// left it switches to photo editing.
				setEditMode(effectView.getTattoosCount() > 1 ? false : true, effectView.getActiveTattooIndex());
				return removed;
			}
		}
		return null;
	}

	/**
	 * Swaps the active layer for a fresh editor built from the same bitmap, name, key and colored
	 * flag, at the same index. resetTattooId is set before findFreeTattooId runs so the copy gets
	 * a different id from the original kept for undo.
	 */
	protected void resetTattoo() {
		final int index = effectView.getActiveTattooIndex();
		// When nothing is removed at the active index, no copy is made and no undo bar appears.
		final EffectEditor original = effectView.removeTattooAt(index);
		if (original != null) {
			// Must be set before findFreeTattooId runs so the original's id is skipped.
			resetTattooId = original.getPictureId();
			EffectEditor copy = new EffectEditor(getActivity(), findFreeTattooId(), original.getName(), original.getBitmap(), original.getKey(), original.isColored(), original.hasRecycleFlag());
			effectView.insertTattoo(copy, index, false);
			applyTattoo(copy, false);
			resetUndoBar = new UndoBar(getActivity()).message(R.string.effect_layer_reseted)
					.style(UndoBarController.UNDO_STYLE).listener(new AdvancedUndoListener() {
				private boolean cancelled;

				@Override
				public void onUndo(Parcelable parcelable) {
					// cancelled blocks an undo that arrives after the bar has been hidden or
					// cleared.
					if (!cancelled) {
						// Drops the fresh copy and puts the original back at the same index.
						effectView.removeTattooAt(index);
						effectView.insertTattoo(original, index, true);
						applyTattoo(original, false);
						release();
					}
				}

				@Override
				public void onHide(Parcelable parcelable) {
					release();
				}

				@Override
				public void onClear(Parcelable[] objects) {
					release();
				}

				// Ends the reset: clears resetTattooId so its id can be given out again, and drops
				// the bar reference.
				private void release() {
					cancelled = true;
					resetTattooId = -1;
					resetUndoBar = null;
				}
			});
			showUndoBar(resetUndoBar);
		}
	}

	/**
	 * Applies an active index the view kept across recreation; -1 means none. Index 0 selects
	 * photo editing, any other index selects that tattoo.
	 */
	protected void applyRestoredTattooIndex() {
		if (effectView != null) {
			int activeIndex = effectView.getAndClearRestoredActiveTattooIndex();
			if (activeIndex != -1) {
				setEditMode(activeIndex == 0, activeIndex);
			}
		}
	}

	protected void showPhotoActionUnavailable() {
		Toast.makeText(getActivity(), R.string.effect_photo_action_unavailable, Toast.LENGTH_SHORT).show();
	}

	protected void showFilters() {
		getFilterController().showFiltersList();
	}

	/**
	 * Resets both tool buttons to their normal selectors before marking the active one, so a
	 * previously active button does not stay highlighted.
	 */
	protected void updateModeButtons() {
		if (moveButton != null && eraseButton != null) {
			moveButton.setBackgroundResource(R.drawable.effect_move_selector);
			eraseButton.setBackgroundResource(R.drawable.effect_erase_selector);
			if (mode == Mode.MOVE) {
				moveButton.setBackgroundResource(R.drawable.effect_move_on);
			} else if (mode == Mode.ERASE) {
				eraseButton.setBackgroundResource(R.drawable.effect_erase_on);
			}
		}
		if (eraserSizeBar != null) {
			// INVISIBLE rather than GONE, so the bar keeps its layout space in move mode.
			eraserSizeBar.setVisibility(mode == Mode.ERASE ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds the drawer's shared list: the photo entry first, holding the base bitmap, then one
	 * entry per tattoo from index 1. The base layer at index 0 has no entry of its own; the photo
	 * entry stands for it.
	 */
	protected void updateLayerList() {
		List<Layer> layers = getFilterController().getLayers();
		layers.clear();
		layers.add(new Layer(getString(R.string.layer_photo), effectView.getBaseBitmap()));
		for (int i = 1; i < effectView.getTattoosCount(); i++) {
			Bitmap bitmap = effectView.getTattoos().get(i).getBitmap();
			layers.add(new Layer(getLayerName(i), bitmap, i));
		}
		getFilterController().setLayers(layers);
	}

	protected void refreshEditState() {
		updateUndoButton(isPhotoMode());
	}

	@Override
	public void onReset() {
		exit(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null) {
			showTutorial(TutorialPart.FIRST);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement EffectActionListener; any other activity fails here with a
			// ClassCastException.
			actionListener = (EffectActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnEffectActionSelectedCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);
		labelColor = getResources().getColor(R.color.effect_labels_color);
		labelDisabledColor = getResources().getColor(R.color.effect_labels_disabled_color);
		effectView = (EffectView) view.findViewById(R.id.effect_image);
		erasePreview = (EraseImagePreview) view.findViewById(R.id.effect_erase_preview);
		erasePreviewContainer = (LinearLayout) view.findViewById(R.id.effect_erase_preview_container);
		// Shared between the position listener, which writes the last touch point as fractions of
		// the view size, and the preview, which draws around it.
		final PointF focusPoint = new PointF();
		erasePreview.setDrawCallback(new EraseImagePreview.DrawCallback() {
			@SuppressLint("WrongCall")
			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				// Shifts the canvas so the touch point lands at the preview's centre. For a 1000
				// px wide view, a 200 px wide preview and x = 0.3, the shift is -300 + 100 = -200,
				// moving view pixel 300 to preview pixel 100.
				canvas.translate(-focusPoint.x * effectView.getWidth() + erasePreview.getWidth() / 2,
						-focusPoint.y * effectView.getHeight() + erasePreview.getHeight() / 2);
				// Draws the full effect view into the preview canvas, so the preview shows the
				// area under the finger.
				effectView.onDraw(canvas);
				canvas.restore();
			}
		});
		effectView.setBaseActionListener(new BaseEffectView.BaseActionListener() {
			@Override
			public void onAction() {
				refreshEditState();
			}
		});
		effectView.setActionListener(new EffectView.ActionListener() {
			@Override
			public void onPositionChanged(float x, float y) {
				focusPoint.set(x, y);
				// Only a touch in the upper half moves the preview: near the left it goes right,
				// near the right it goes left. Between 0.45 and 0.55 the side is kept, so the
				// preview does not jump back and forth around the centre.
				if (y < 0.5f) {
					if (x < 0.45f) {
						erasePreviewContainer.setGravity(Gravity.RIGHT);
					} else if (x > 0.55f) {
						erasePreviewContainer.setGravity(Gravity.LEFT);
					}
				}
				erasePreview.invalidate();
			}

			@Override
			public void onActionBegin() {
				refreshEditState();
				erasePreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDragStart() {
				// Records the position before the drag changes it, so undo returns the tattoo to
				// where the drag began.
				EffectEditor tattoo = effectView.getCurrentTattoo();
				if (tattoo != null) {
					tattoo.recordPositionAction();
				}
				refreshEditState();
			}

			@Override
			public void onTattooChanged() {
				// A tattoo change from the view removes the active layer and offers undo; passing
				// true makes undo also record an add action on the restored layer.
				dismissUndoBars();
				deleteTattooWithUndo(true);
				if (!UsageManager.isUsageUndoAddUniqueSent(getActivity())) {
					MainActivity.sendStatEvent(getActivity(), "Usage", "Unique", "UndoAddTattoo", 1);
					UsageManager.setUsageUndoAddUniqueSent(getActivity(), true);
				}
				if (!undoAddTracked) {
					MainActivity.sendStatEvent(getActivity(), "Usage", "Session", "UndoAddTattoo", 1);
					undoAddTracked = true;
				}
			}

			@Override
			public void onActionEnd() {
				erasePreview.setVisibility(View.GONE);
			}
		});
		effectView.setMinScaleMult(getMinScaleMult());
		effectView.setEraseRadius(getDefaultEraseRadius());
		optionsView = view.findViewById(R.id.effect_options);
		moveButton = view.findViewById(R.id.effect_move);
		eraseButton = view.findViewById(R.id.effect_erase);
		undoButton = view.findViewById(R.id.effect_undo);
		zoomInButton = (ImageView) view.findViewById(R.id.effect_zoom_in);
		zoomOutButton = (ImageView) view.findViewById(R.id.effect_zoom_out);
		moveLabel = (TextFitTextView) view.findViewById(R.id.effect_move_text);
		eraseLabel = (TextFitTextView) view.findViewById(R.id.effect_erase_text);
		undoLabel = (TextFitTextView) view.findViewById(R.id.effect_undo_text);
		shareButton = createLowerButton(view, R.id.effect_share, R.drawable.effect_share_selector, getString(R.string.menu_save) + " / " + getString(R.string.menu_share),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A share click within SAVE_DELAY_MS of the last successful save is
						// ignored, as is any click while busy.
						boolean shareInterval = SystemClock.elapsedRealtime() - lastSaveTime < SAVE_DELAY_MS;
						if (!busy && !shareInterval) {
							save(true);
						}
					}
				});

		deleteButton = createLowerButton(view, R.id.effect_delete, R.drawable.effect_delete_tattoo_selector, getString(R.string.effect_tattoo_delete),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteTattoo();
					}
				});

		editButton = createLowerButton(view, R.id.effect_edit, R.drawable.effect_edit_selector, getString(R.string.effect_edit),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						editTattoo();
					}
				});

		addButton = createLowerButton(view, R.id.effect_add, R.drawable.effect_add_picture_selector, getString(R.string.option_add_tattoo),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						addTattoo();
					}
				});

		if (moveLabel != null) {
			applyFontToView(moveLabel);
			textFitHelper.addView(moveLabel);
		}
		if (eraseLabel != null) {
			applyFontToView(eraseLabel);
			textFitHelper.addView(eraseLabel);
		}
		// The undo label is fitted with the other labels but gets no font, unlike the move and
		// erase labels.
		textFitHelper.addViews(new TextFitter.Fittable[]{undoLabel});

		eraserSizeBar = (SeekBar) view.findViewById(R.id.effect_eraser_size_bar);
		// With a max of 100, a default radius of 90 px gives converter arguments 30, 90 and 225.
		eraserSizeBar.setMax(100);
		eraserSizeConverter = new LinearProgressFloatConverter(getDefaultEraseRadius() / 3.0f, getDefaultEraseRadius(), 2.5f * getDefaultEraseRadius());
		// Positions the bar at the view's current radius, which was just set to the default.
		eraserSizeBar.setProgress(eraserSizeConverter.valueToProgress(effectView.getEraseRadius(), eraserSizeBar.getMax()));
		eraserSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The eraser outline is shown only while the size bar is being dragged.
				effectView.setShowEraserPreview(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				effectView.setShowEraserPreview(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				effectView.setEraseRadius(eraserSizeConverter.progressToValue(progress, seekBar.getMax()));
			}
		});

		if (optionsView != null) {
			optionsView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getLayerController().openDrawer();
				}
			});
		}
		if (moveButton != null) {
			moveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMode(Mode.MOVE);
				}
			});
		}
		if (eraseButton != null) {
			eraseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isPhotoMode()) {
						showPhotoActionUnavailable();
					} else {
						setMode(Mode.ERASE);
					}
				}
			});
		}

		undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				undo();
			}
		});

		zoomInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				effectView.zoomAtCurrentTattoo(MAX_ZOOM_IN);
			}
		});

		zoomOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				effectView.centerAtZoom(ZOOM_OUT_FACTOR);
			}
		});
		// Builds the view's layers from the activity's state before any mode or button is updated.
		initEffectView(null);


		setEffectMode(effectMode);

		// Update edit mode buttons
		updateModeButtons();

		// Update effect mode buttons
		updateButtons(isPhotoMode());
		// A fresh creation checks the first filter in the list; a recreation leaves the list
		// selection as the framework restores it.
		setupLayerList(savedInstanceState == null ? false : true);

		setupOptionsList();
		// Runs last, after every view and listener is wired, so a tattoo that arrived early can be
		// applied.
		onTattooLoaded(pendingTattoo);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Reapplies the active layer after the framework restores the view's state.
		applyRestoredTattooIndex();
	}

	@Override
	public void restore() {
		if (effectView != null) {
			initEffectView(null);
			updateLayerList();
		}
	}

	protected void setupBlurBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			// Each opening of a bar creates a new listener, so firstChange makes one undo action
			// per opening: the first drag or reset records the current value, and later drags in
			// that opening record nothing. Undo then reverts every change made in that opening at
			// once.
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordBlurAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooBlur(DEFAULT_BLUR);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				effectView.setTattooBlur(blurConverter.progressToValue(progress, seekBar.getMax()));
			}

			public int getProgress(SeekBar seekBar) {
				// Called only through updateSeekBarProgress, which returns early when there is no
				// current tattoo.
				return blurConverter.valueToProgress(effectView.getCurrentTattoo().getBlur(), seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupBrightnessBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordBrightnessAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooBrightness(DEFAULT_BRIGHTNESS);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				effectView.setTattooBrightness(brightnessConverter.progressToValue(progress, seekBar.getMax()));
			}

			public int getProgress(SeekBar seekBar) {
				return brightnessConverter.valueToProgress(effectView.getCurrentTattoo().getBrightness(), seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupColorBar() {
		attachColorSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordColorAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				// White multiply and black add color are the neutral colors, the same values
				// copyTattooToLayer treats as unchanged.
				effectView.setCurrentTattooColors(Color.WHITE, Color.BLACK);
			}

			// A colored tattoo takes the chosen color as its multiply color and black as its add
			// color; an uncolored one gets a black multiply color and the chosen add color. Only a bar
			// in color mode changes colors.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				OptionSeekBar optionSeekBar = (OptionSeekBar) seekBar;
				EffectEditor tattoo = effectView.getCurrentTattoo();
				if (optionSeekBar.isColorMode() && tattoo != null) {
					int currentColor = getFilterController().getProgressConverter().progressToValue(progress, seekBar.getMax());
					int mulColor = tattoo.isColored() ? currentColor : Color.BLACK;
					int addColor = tattoo.isColored() ? Color.BLACK : currentColor;
					effectView.setCurrentTattooColors(mulColor, addColor);
				}
			}

			@Override
			public int getProgress(SeekBar seekBar) {
				EffectEditor tattoo = effectView.getCurrentTattoo();
				// Reads back whichever color onProgressChanged writes for this kind of tattoo: the
				// multiply color for colored tattoos, the add color otherwise.
				int color = tattoo.isColored() ? tattoo.getMulColor() : tattoo.getAddColor();
				return getFilterController().getProgressConverter().valueToProgress(color, seekBar.getMax());
			}

			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupContrastBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordContrastAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooContrast(DEFAULT_CONTRAST);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				effectView.setTattooContrast(contrastConverter.progressToValue(progress, seekBar.getMax()));
			}

			public int getProgress(SeekBar seekBar) {
				return contrastConverter.valueToProgress(effectView.getCurrentTattoo().getContrast(), seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupHeightBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordHeightAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooHeight(DEFAULT_HEIGHT);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				effectView.setTattooHeight(heightConverter.progressToValue(progress, seekBar.getMax()));
			}

			public int getProgress(SeekBar seekBar) {
				return heightConverter.valueToProgress(effectView.getCurrentTattoo().getHeight(), seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupOpacityBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordTransparencyAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooTransparency(getDefaultOpacity());
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				// The value is progress divided by 100, so progress 80 gives 0.8, the default
				// opacity.
				effectView.setTattooTransparency((float) progress / 100);
			}

			public int getProgress(SeekBar seekBar) {
				// Inverse of the line above scaled by the bar's max; with a max of 100, an opacity
				// of 0.8 gives progress 80.
				return (int) (effectView.getCurrentTattoo().getTransparency() * seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int seekBarTrackingCount) {
				finishAction();
			}
		});
	}

	protected void setupWidthBar() {
		attachDefaultSeekBar(new EffectSeekBarListener() {
			private boolean firstChange = true;

			private void finishAction() {
				if (firstChange) {
					firstChange = false;
					EffectEditor tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.recordWidthAction();
					}
					refreshEditState();
				}
			}

			@Override
			public void onReset() {
				finishAction();
				effectView.setTattooWidth(DEFAULT_WIDTH);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isHuman) {
				// Width is mapped with the height converter, so both accept the same range.
				effectView.setTattooWidth(heightConverter.progressToValue(progress, seekBar.getMax()));
			}

			public int getProgress(SeekBar seekBar) {
				return heightConverter.valueToProgress(effectView.getCurrentTattoo().getWidth(), seekBar.getMax());
			}

			@Override
			public void onTrackingStarted(SeekBar seekBar, int trackCount) {
				finishAction();
			}
		});
	}

	/**
	 * Adds the transparent base layer that stands for the photo; it goes in at index 0 because the
	 * layer list is empty when this runs.
	 */
	protected EffectEditor createBaseTattoo() {
		EffectEditor tattoo = createTattooForLayer(0);
		effectView.addTattoo(tattoo, true);
		return tattoo;
	}

	private EffectEditor createTattooForLayer(int index) {
		// The base layer is the catalogue's transparent tattoo, loaded here.
		TattooSource baseTattoo = getMainActivity().getPicturesManager().createTransparentTattoo();
		TattooLoadTask.loadBitmap(getActivity(), baseTattoo);
		return createTattooWith(index, baseTattoo);
	}

	private void setTouchMode(boolean isPhotoMode) {
		effectView.setBaseTouchEnabled(isPhotoMode);
		effectView.setTouchEnabled(!isPhotoMode);
	}

	/**
	 * The new layer gets the lowest free id and is added through addTattoo with true, as the base
	 * layer is.
	 */
	protected EffectEditor createTattooFromBitmap(TattooSource source) {
		EffectEditor tattoo = createTattooWith(findFreeTattooId(), source);
		effectView.addTattoo(tattoo, true);
		return tattoo;
	}

	protected synchronized void initEffectView(TattooSource tattooSource) {
		logError(new Throwable(getClass().getSimpleName() + " initEffectView"));
		// The base bitmap is reset only when it differs from the activity's copy, and then the
		// stored filter is applied again to the new bitmap.
		if (effectView.getBaseBitmap() != getBaseBitmap()) {
			logMessage("initEffectView" + " effectView.getBaseBitmap=" + effectView.getBaseBitmap() + ", getBaseBitmap=" + getBaseBitmap());
			effectView.setBaseBitmap(getBaseBitmap(), false, true);
			setFilter(getSavedFilter());
		}

		boolean isNewTattoo = tattooSource != null;
		LinkedList<EffectEditor> tattoos = getMainActivity().getSelectedTattoos();
		effectView.setTattoos(tattoos);
		EffectEditor editedTattoo;
		// An empty layer list gets the base layer; a newly loaded source becomes an extra layer.
		// Otherwise the view keeps the existing layers and nothing is created.
		if (tattoos.isEmpty() || isNewTattoo) {
			editedTattoo = !isNewTattoo ? createBaseTattoo() : createTattooFromBitmap(tattooSource);
		} else {
			editedTattoo = null;
		}

		// For a new tattoo the second argument is false, which switches the fragment to tattoo
		// mode on that layer.
		applyTattoo(editedTattoo, !isNewTattoo);
		applyRestoredTattooIndex();
		releaseBaseTattoo();
	}

	protected void bindLayerList(boolean resetSelection) {
		// resetSelection is not consulted; every call reapplies this fragment as the option
		// filter, so the options list follows the current mode and layer.
		getLayerController().applyFilter(this);
	}

	protected void save(final boolean share) {
		dismissUndoBars();
		busy = true;
		// Remembers the tool so a successful save can return to it.
		previousMode = mode;
		mode = share ? Mode.SHARE : Mode.SAVE;
		// The host receives the current view transform and the stored filter together with the
		// share flag.
		Matrix viewMatrix = effectView != null ? effectView.getBaseMatrix() : null;

		actionListener.onSaveRequested(this, share, viewMatrix, getSavedFilter(), new ResultCallback() {
			@Override
			public void onResult(boolean success) {
				onSaveResult(share, success);
				if (success) {
					// Only a successful save starts the share interval; busy is cleared whatever
					// the result.
					lastSaveTime = SystemClock.elapsedRealtime();
				}
				busy = false;
			}
		});
	}

	/**
	 * Photo editing shows delete, edit and erase as disabled and greys their labels. Tattoo
	 * editing restores their selectors and repaints the move and erase tool buttons through
	 * updateModeButtons.
	 */
	protected void updateButtons(boolean isPhotoEdited) {
		List<TextView> stateCommonLabels = new ArrayList<TextView>();
		if (deleteButton != null) {
			stateCommonLabels.add(deleteButton.label);
		}
		if (editButton != null) {
			stateCommonLabels.add(editButton.label);
		}
		stateCommonLabels.add(eraseLabel);

		if (isPhotoEdited) {
			if (deleteButton != null) {
				deleteButton.icon.setBackgroundResource(R.drawable.effect_delete_tattoo_disabled);
			}
			if (editButton != null) {
				editButton.icon.setBackgroundResource(R.drawable.effect_edit_disabled);
			}
			if (eraseButton != null) {
				eraseButton.setBackgroundResource(R.drawable.effect_erase_disabled);
			}

			for (TextView label : stateCommonLabels) {
				if (label != null) {
					label.setTextColor(labelDisabledColor);
				}
			}
		} else {
			if (deleteButton != null) {
				deleteButton.icon.setBackgroundResource(R.drawable.effect_delete_tattoo_selector);
			}
			if (editButton != null) {
				editButton.icon.setBackgroundResource(R.drawable.effect_edit_selector);
			}
			updateModeButtons();

			for (TextView label : stateCommonLabels) {
				if (label != null) {
					label.setTextColor(labelColor);
				}
			}
		}
		updateUndoButton(isPhotoEdited);
	}

	/**
	 * The photo layer can undo when the view reports undo history. A tattoo layer can undo when
	 * its editor has an action to undo, and then the label comes from the view.
	 */
	protected void updateUndoButton(boolean isPhotoEdited) {
		boolean undoNeeded = isPhotoEdited && effectView.canUndo();
		boolean undoAvailable = !isPhotoEdited && effectView.canUndoCurrentTattoo();

		if (undoNeeded || undoAvailable) {
			undoButton.setBackgroundResource(R.drawable.effect_undo_selector);
			undoLabel.setTextColor(labelColor);
			undoLabel.setText(undoNeeded ? getString(R.string.effect_undo_position) : effectView.getTattooUndoLabel());
		} else {
			undoButton.setBackgroundResource(R.drawable.effect_undo_disabled);
			undoLabel.setTextColor(labelDisabledColor);
			undoLabel.setText(R.string.effect_undo_disabled);
		}
	}

	private EffectEditor createTattooWith(int pictureId, TattooSource source) {
		EffectEditor tattooEditor = new EffectEditor(getActivity(), pictureId, source);
		tattooEditor.setTransparency(getDefaultOpacity());
		return tattooEditor;
	}

	/**
	 * Both flags are true only for options laid out in the upper row.
	 */
	protected OptionLayout getOptionLayout(OptionElement optionElement) {
		return new OptionLayout(optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW, optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW);
	}

	protected void setupLayerList(boolean noSelection) {
		// A layer click selects photo editing for the photo entry and tattoo editing at the
		// layer's index for any other. The switch is counted once per install and once per
		// fragment instance.
		getFilterController().getLayersList().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int layerIndex, long id) {
				Layer layer = (Layer) adapterView.getItemAtPosition(layerIndex);
				getFilterController().closeDrawer();
				setEditMode(!layer.isTattoo, layer.index);
				if (!UsageManager.isUsageSwitchLayerUniqueSent(getActivity())) {
					MainActivity.sendStatEvent(getActivity(), "Usage", "Unique", "SwitchLayer", 1);
					UsageManager.setUsageSwitchLayerUniqueSent(getActivity(), true);
				}
				if (!switchLayerTracked) {
					MainActivity.sendStatEvent(getActivity(), "Usage", "Session", "SwitchLayer", 1);
					switchLayerTracked = true;
				}
			}
		});
		ListView filterList = getFilterController().getFiltersList();
		filterList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EffectFilter selectedFilter = (EffectFilter) parent.getItemAtPosition(position);
				// setFilter stores the choice in the arguments, so a later save and a recreated
				// view both use it.
				setFilter(selectedFilter);
			}
		});
		if (!noSelection) {
			filterList.setItemChecked(0, true);
		}
		// Keeps drags on the left drawer's seek bar from being taken by its parent.
		disallowParentInterceptOnTouch(getFilterController().getSeekBar());
	}

	protected void attachSeekBar(EffectSeekBarListener seekBarListener) {
		bindSeekBar(seekBarListener, getFilterController().getSeekBar(), getFilterController().getResetButton());
	}

	protected void setEditLayerIndex(int editLayerIndex) {
		// Kept in the arguments so the index survives recreation while the tattoo picker is open.
		getArguments().putInt(KEY_EDIT_LAYER_INDEX, editLayerIndex);
	}

	protected void deleteTattooWithUndo(boolean fromAction) {
		// The index is read before removal so undo can put the layer back in the same place.
		final int index = effectView.getActiveTattooIndex();
		final EffectEditor removed = deleteActiveTattoo();
		if (removed != null) {
			deleteUndoBar = new UndoBar(getActivity()).message(R.string.effect_layer_deleted).style(UndoBarController.UNDO_STYLE).listener(new AdvancedUndoListener() {
				private boolean cancelled;

				@Override
				public void onUndo(Parcelable parcelable) {
					// After hide or clear the editor has been released, so undo is blocked by
					// cancelled.
					if (!cancelled) {
						if (fromAction) {
							removed.recordAddAction();
						}
						effectView.insertTattoo(removed, index, true);
						applyTattoo(removed, false);
						deleteUndoBar = null;
					}
				}

				@Override
				public void onHide(Parcelable parcelable) {
					release();
					deleteUndoBar = null;
				}

				@Override
				public void onClear(Parcelable[] objects) {
					release();
					deleteUndoBar = null;
				}

				private void release() {
					cancelled = true;
					removed.release();
				}
			});
			showUndoBar(deleteUndoBar);
		}
	}

	/**
	 * newTattoo is not read; the view's active index decides which layer gets selected. With
	 * refreshSeekBar false, the fragment first switches to tattoo mode.
	 */
	protected void applyTattoo(EffectEditor newTattoo, boolean refreshSeekBar) {
		if (!refreshSeekBar) {
			setEffectMode(EffectMode.TATTOO);
		}
		setEditMode(isPhotoMode(), effectView.getActiveTattooIndex(), true);
		updateLayerList();
	}

	/**
	 * Runs the action of one option and reports whether the caller should refresh the undo state
	 * and open the titled left drawer. Options that only act, such as flips, reset, rotation and
	 * share, never ask for the title. Filters always ask for it. Types with no branch here fall
	 * back to getOptionLayout.
	 */
	protected OptionLayout handleOption(OptionElement optionElement) {
		final boolean updateTitle;
		final boolean refreshUi;
		if (optionElement.type == OptionType.LAYERS) {
			getFilterController().showLayersList();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.ADD_TATTOO) {
			addTattoo();
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.OPACITY) {
			setupOpacityBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.HEIGHT) {
			setupHeightBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.WIDTH) {
			setupWidthBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.FLIP_HORIZONTAL) {
			// An undo entry is recorded only when the view reports that the flip happened.
			if (effectView.flipCurrentHorizontal()) {
				effectView.getCurrentTattoo().recordFlipHorizontalAction();
			}
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.FLIP_VERTICAL) {
			if (effectView.flipCurrentVertical()) {
				effectView.getCurrentTattoo().recordFlipVerticalAction();
			}
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.COLOR) {
			setupColorBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.BLUR) {
			setupBlurBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.CONTRAST) {
			setupContrastBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.BRIGHTNESS) {
			setupBrightnessBar();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.RESET) {
			dismissUndoBars();
			resetTattoo();
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.ROTATE_CCW || optionElement.type == OptionType.ROTATE_CW) {
			if (!busy) {
				// Counterclockwise maps to a 270 degree turn and clockwise to 90 degrees; the
				// request is skipped while another one is pending.
				rotatePhoto(optionElement.type == OptionType.ROTATE_CCW ? RotationAngle.ANGLE_270 : RotationAngle.ANGLE_90);
			}
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.FILTERS) {
			showFilters();
			updateTitle = true;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.MENU) {
			onCloseRequested();
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.RATE) {
			actionListener.onRateRequested(this);
			updateTitle = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else if (optionElement.type == OptionType.SHARE) {
			actionListener.onShareAppRequested(this);
			updateTitle = false;
			refreshUi = optionElement.layoutType == OptionElement.LayoutType.UPPER_ROW;
		} else {
			OptionLayout rightDrawerUi = getOptionLayout(optionElement);
			updateTitle = rightDrawerUi.updateTitle;
			refreshUi = rightDrawerUi.refreshUi;
		}
		return new OptionLayout(updateTitle, refreshUi);
	}

	protected void setFilter(EffectFilter selectedFilter) {
		// The argument is written even when the view is gone, so the choice is not lost before the
		// next view exists.
		getArguments().putSerializable(KEY_EFFECT_FILTER, selectedFilter);
		if (effectView != null) {
			effectView.setEffectFilter(selectedFilter);
		}
	}

	protected void showTutorial(TutorialPart part) {
		// The SECOND part is skipped while a tattoo restore is pending.
		if (isTutorialNeeded() && !(tattooRestorePending && part == TutorialPart.SECOND)) {
			actionListener.onTutorialRequested(this, part);
		}
	}

	@Override
	public synchronized void onTattooLoaded(TattooSource tattooSource) {
		if (getActivity() != null && effectView != null && tattooSource != null) {
			int editLayerIndex = getEditLayerIndex();
			if (editLayerIndex > 0) {
				copyTattooToLayer(editLayerIndex, tattooSource);
			} else {
				initEffectView(tattooSource);
			}
			animateOptionsHint();
			busy = false;
			// Two layers mean the base layer plus the first user tattoo, which is when the second
			// tutorial part applies.
			if (effectView.getTattoosCount() == 2) {
				showTutorial(TutorialPart.SECOND);
			}
			pendingTattoo = null;
		} else {
			pendingTattoo = tattooSource;
		}
	}

	@Override
	public void onTattooLoading(TattooSource tattooSource) {
		// Set here and cleared by onTattooLoaded or onTattooLoadFailed.
		busy = true;
	}

	@Override
	public void onTattooLoadFailed(TattooSource tattooSource) {
		Toast.makeText(getActivity(), "Error while loading tattoo", Toast.LENGTH_SHORT).show();
		busy = false;
	}

	protected float getDefaultOpacity() {
		return DEFAULT_OPACITY;
	}

	protected float getMinScaleMult() {
		return EffectView.DEFAULT_MIN_SCALE_MULT;
	}

	/**
	 * The container must hold children with the lower-button icon and label ids; the label is
	 * added to the text fitting group like the other labels.
	 */
	protected LowerButton createLowerButton(View parent, int containerId, int iconResId, String labelText, OnClickListener clickListener) {
		ViewGroup container = (ViewGroup) parent.findViewById(containerId);
		View icon = container.findViewById(R.id.effectLowerButton_icon);
		TextFitTextView label = (TextFitTextView) container.findViewById(R.id.effectLowerButton_label);
		LowerButton lowerButton = new LowerButton(container, icon, label);
		bindLowerButton(lowerButton, iconResId, labelText, clickListener);
		return lowerButton;
	}

	protected void exit(boolean clearAppData) {
		dismissUndoBars();
		cleanOnExit(clearAppData);
		actionListener.onCloseEffect(this);
	}

	/**
	 * Holds the views of one lower-row button: its clickable container, its icon and its label.
	 */
	protected static class LowerButton {
		public final ViewGroup container;
		public final View icon;
		public final TextFitTextView label;

		public LowerButton(ViewGroup container, View icon, TextFitTextView label) {
			this.container = container;
			this.icon = icon;
			this.label = label;
		}
	}

	/**
	 * Result of handleOption: updateTitle opens the left drawer under the option's name, refreshUi
	 * refreshes the undo state.
	 */
	protected static class OptionLayout {
		public final boolean updateTitle;
		public final boolean refreshUi;

		public OptionLayout(boolean updateTitle, boolean refreshUi) {
			this.updateTitle = updateTitle;
			this.refreshUi = refreshUi;
		}
	}

	protected void bindLowerButton(LowerButton lowerButton, int iconResId, String labelText, OnClickListener clickListener) {
		lowerButton.icon.setBackgroundResource(iconResId);
		lowerButton.label.setText(labelText);
		applyFontToView(lowerButton.label);
		textFitHelper.addView(lowerButton.label);
		lowerButton.container.setOnClickListener(clickListener);
	}

	protected void attachColorSeekBar(EffectSeekBarListener seekBarListener) {
		// Detaches the previous option's listener before the bar changes appearance, so nothing
		// done during the switch reaches it.
		getFilterController().getSeekBar().setOnSeekBarChangeListener(null);
		getFilterController().showColorSeekBar();
		attachSeekBar(seekBarListener);
	}

	protected void bindSeekBar(final EffectSeekBarListener seekBarListener, final SeekBar seekBar, View resetButton) {
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// Counts tracking starts on this bar and is passed as trackCount, starting at 0.
			private int position;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBarListener.onProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekBarListener.onTrackingStarted(seekBar, position);
				position++;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Sets the bar to the current tattoo's value once the new listener is in place; the
		// resulting progress callback passes the same value back to the view.
		updateSeekBarProgress(seekBar, seekBarListener);
		if (resetButton != null) {
			resetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					seekBarListener.onReset();
					// After a reset the bar is moved to show the default value that was just
					// applied.
					updateSeekBarProgress(seekBar, seekBarListener);
				}
			});
		}
	}

	protected void updateSeekBarProgress(SeekBar seekBar, EffectSeekBarListener seekBarListener) {
		// The listeners' getProgress methods read the current tattoo without a null check, so this
		// guard must come first.
		if (seekBar == null || effectView == null || effectView.getCurrentTattoo() == null) {
			return;
		}
		seekBar.setProgress(seekBarListener.getProgress(seekBar));
	}

	private void disallowParentInterceptOnTouch(final View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Stops the parent from taking the gesture from the first touch until the
						// finger lifts or the gesture is cancelled.
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				// The view still handles the touch itself, and its result is returned.
				return v.onTouchEvent(event);
			}
		});
	}

	protected String getLayerName(int index) {
		return getString(R.string.layer_tattoo, index);
	}

	protected void setEditMode(boolean isPhotoEdited, int activeTattooIndex) {
		setEditMode(isPhotoEdited, activeTattooIndex, false);
	}

	/**
	 * Tattoo editing selects the given layer and returns to the move tool; photo editing leaves
	 * the active index as it was. Buttons and the option filter are updated last.
	 */
	protected void setEditMode(boolean isPhotoEdited, int activeTattooIndex, boolean refreshSeekBar) {
		setEffectMode(isPhotoEdited ? EffectMode.PHOTO : EffectMode.TATTOO);
		if (!isPhotoEdited) {
			effectView.setActiveTattooIndex(activeTattooIndex);
			setMode(Mode.MOVE);
		}
		updateButtons(isPhotoEdited);
		bindLayerList(refreshSeekBar);
	}

	/**
	 * Busy lasts until the callback. On success restore rebuilds the view around the rotated base
	 * bitmap.
	 */
	private void rotatePhoto(RotationAngle angle) {
		busy = true;
		actionListener.onRotateRequested(this, angle, new ResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					restore();
				} else {
					Toast.makeText(getActivity(), "Error while rotating photo", Toast.LENGTH_SHORT).show();
				}
				busy = false;
			}
		});
	}

	protected static enum EffectMode {
		PHOTO, TATTOO
	}

	protected void setEffectMode(EffectMode newEffectMode) {
		// This check reads the current mode, not newEffectMode.
		if (!isPhotoMode() && !isTattooMode()) {
			throw new IllegalArgumentException("Only EffectMode.PHOTO or EffectMode.TATTOO are supported");
		}
		logMessage("changeEffectMode, old=" + effectMode + ", new=" + newEffectMode);
		if (isTattooMode() && effectMode != newEffectMode) { // leaving tattoo mode switches the tool back to MOVE
			setMode(Mode.MOVE);
		}
		effectMode = newEffectMode;
		// Photo mode gives touch to the base layer only, tattoo mode to the tattoo layers only.
		setTouchMode(isPhotoMode());
		// The options list depends on the mode through accept, so it is filtered again on each
		// change.
		bindLayerList(false);
	}

	protected void attachDefaultSeekBar(EffectSeekBarListener seekBarListener) {
		getFilterController().getSeekBar().setOnSeekBarChangeListener(null);
		getFilterController().showDefaultSeekBar();
		attachSeekBar(seekBarListener);
	}

	/**
	 * Each option bar supplies one of these: getProgress turns the tattoo's value into a bar
	 * position, onProgressChanged does the reverse, and onReset applies the default.
	 */
	protected interface EffectSeekBarListener {
		void onReset();

		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

		int getProgress(SeekBar seekBar);

		void onTrackingStarted(SeekBar seekbar, int trackCount);
	}

	/**
	 * On success the view's save state is set and the tool restored; only a plain save shows a
	 * confirmation toast, since a share has its own flow.
	 */
	private void onSaveResult(boolean share, boolean saved) {
		if (saved) {
			effectView.setSaveState(true);
			mode = previousMode;
			if (!share) {
				Toast.makeText(getActivity(), R.string.save_confirmation, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets a subclass place the bar through positionUndoBar before it is shown.
	 */
	protected void showUndoBar(UndoBar undoBar) {
		positionUndoBar(undoBar);
		undoBar.show();
	}

	/**
	 * Hook run before an undo bar is shown.
	 */
	protected void positionUndoBar(UndoBar undoBar) {
	}

	protected void setMode(Mode newMode) {
		// SAVE and SHARE are only set by save, never through this method.
		if (newMode != Mode.MOVE && newMode != Mode.ERASE) {
			throw new IllegalArgumentException("Only Mode.MOVE or Mode.ERASE are supported");
		}
		logMessage("changeMode, old=" + mode + ", new=" + newMode);
		mode = newMode;
		effectView.setMode(mode);
		updateModeButtons();
	}

	/**
	 * Detaches the base bitmap and the displayed image from the view.
	 */
	protected void cleanOnExit(boolean clearAppData) {
		logError(new Throwable("cleanOnExit cleanAppData=" + clearAppData));
		if (effectView != null) {
			effectView.setBaseBitmap(null, false, false);
			effectView.setImageBitmap(null);
		}
	}

	/**
	 * Replaces the layer at index with a new editor built from tattooSource, keeping the old
	 * picture id, colors, blur, brightness, contrast, size, transform and opacity. When nothing is
	 * at that index, nothing happens.
	 */
	protected void copyTattooToLayer(int index, TattooSource tattooSource) {
		EffectEditor removed = effectView.removeTattooAt(index);
		if (removed != null) {
			removed.release();
			EffectEditor copy = new EffectEditor(getActivity(), removed.getPictureId(), tattooSource);
			Integer colorToCopy = null;

			// A color is carried over only when it differs from the reset value, white multiply color
			// for colored layers and black add color otherwise. In the default case the copy keeps its
			// own colors.
			if (removed.isColored() && removed.getMulColor() != Color.WHITE) {
				colorToCopy = removed.getMulColor();
			} else if (!removed.isColored() && removed.getAddColor() != Color.BLACK) {
				colorToCopy = removed.getAddColor();
			}

			copy.setBlur(removed.getBlur());
			copy.setBrightness(removed.getBrightness());

			if (colorToCopy != null) {
				// The carried color goes to the slot that matches the new source: a colored copy
				// gets it as multiply color over a black add color, any other copy as add color
				// under a white multiply color. For example, an uncolored layer with a red add
				// color replaced by a colored source gets red as its multiply color.
				copy.setColors(copy.isColored() ? colorToCopy : Color.WHITE, !copy.isColored() ? colorToCopy : Color.BLACK);
			}

			copy.setContrast(removed.getContrast());
			copy.setHeight(removed.getHeight());
			copy.setTransform(removed.getTransform());
			copy.setTransparency(removed.getTransparency());
			copy.setWidth(removed.getWidth());
			effectView.insertTattoo(copy, index, true);
			applyTattoo(copy, false);
		}
	}

	/**
	 * Returns false instead of throwing when the bar is null, which is the case when no such bar
	 * is open.
	 */
	private boolean tryClearUndoBar(UndoBar undoBar) {
		try {
			undoBar.clear();
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}
}
