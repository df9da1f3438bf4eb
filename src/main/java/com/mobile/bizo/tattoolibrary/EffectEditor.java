package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.mobile.bizo.tattoolibrary.EffectFragment.Mode;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds one tattoo's bitmap, appearance values, erase paths and undo actions. While
 * historyEnabled, each change is also written to the TattooPreferences store for pictureId. The
 * restoring constructor reads that store back.
 */
public class EffectEditor {
	/**
	 * Trimming runs only while a list is larger than 50, and the add comes after it. So
	 * pathHistory and actionHistory can hold up to 51 entries.
	 */
	public static final int MAX_HISTORY_SIZE = 50;
	public static final int MAX_REDO_SIZE = MAX_HISTORY_SIZE;
	
	public static final float DEFAULT_TRANSPARENCY = 0.8f;
	public static final float DEFAULT_HEIGHT = 1f;
	public static final int DEFAULT_MUL_COLOR = Color.WHITE;
	public static final int DEFAULT_ADD_COLOR = Color.BLACK;
	public static final float DEFAULT_CONTRAST = 1f;
	public static final float DEFAULT_ROTATION = 0;
	public static final float DEFAULT_BLUR = 0.01f;
	
	/**
	 * Blur is recomputed only when the new value differs from the reference by more than this. For
	 * example, going from 0.01 to 0.3 does nothing, while 0.01 to 0.5 blurs.
	 */
	public static final float BLUR_THRESHOLD = 0.3f;
	
	/**
	 * Set by replacePicture and not cleared anywhere in this class.
	 */
	private boolean replacing;
	
	// RenderScript used for blur effect
	private RenderScript renderScript;
	private ScriptIntrinsicBlur blurScript;
	private Bitmap blurSource;
	private Allocation inputAllocation;
	private Allocation outputAllocation;
	
	private Context context; // used to create RenderScript
	
	private int pictureId;
	private String name;
	private String key;
	private Bitmap bitmap;
	private boolean recycleFlag;
	private boolean colored;
	
	private Matrix transform;
	private float transparency;
	private float height;
	private float width;
	private int mulColor;
	private int addColor;
	private float contrast;
	private float brightness;
	private float blur;
	
	private LinkedList<Path> pathHistory = new LinkedList<Path>();
	
	private Mode mode = Mode.MOVE;
	
	private LinkedList<EffectProperty> actionHistory = new LinkedList<EffectProperty>();
	private Matrix inverseMatrix = new Matrix();
	
	private boolean historyEnabled = true;
	
	private TattooPreferences store;
	
	/**
	 * Creates editor based on identification data
	 * 
	 * @param context
	 * @param pictureId
	 * @param name is name of tattoo
	 * @param bitmap is tattoo image
	 * @param key is identification string
	 * @param colored
	 * @param recycleFlag
	 */
	public EffectEditor(Context context, int pictureId, String name, Bitmap bitmap, String key, boolean colored, boolean recycleFlag) {
		this.context = context;
		this.pictureId = pictureId;
		this.name = name;
		this.bitmap = bitmap;
		this.key = key;
		this.colored = colored;
		this.recycleFlag = recycleFlag;
		this.store = new TattooPreferences(context, pictureId);

		resetState();
	}
	
	public EffectEditor(Context context, int pictureId, TattooSource picture) {
		this(context, pictureId, picture.getName(), picture.getBitmap(), 
				toKey(picture), picture.isColored(), picture.shouldRecycle());
	}
	
	/**
	 * Restore key prefixes. toKey writes them and restoreFromKey parses them. For example,
	 * resource id 42 becomes "resource=42".
	 */
	private static final String ASSET_PREFIX = "asset=";
	private static final String FILE_PREFIX = "file=";
	private static final String RESOURCE_PREFIX = "resource=";
	
	/**
	 * Any other TattooSource type throws IllegalArgumentException.
	 */
	public static String toKey(TattooSource picture) {
		if (picture instanceof AssetPicture) {
			String path = ((AssetPicture) picture).getAssetPath();
			return ASSET_PREFIX + path;
		} else if (picture instanceof FilePictureSource) {
			String path = ((FilePictureSource) picture).getFile().getAbsolutePath();
			return FILE_PREFIX + path;
		} else if (picture instanceof ResourcePicture) {
			int id = ((ResourcePicture) picture).getResourceId();
			return RESOURCE_PREFIX + id;
		} else {
			throw new IllegalArgumentException("This subclass of AbstractPicture is not supported");
		}
	}
	
	/**
	 * Alternative constructor which restores editor for given pictureId (page number)
	 * @param context
	 * @param pictureId unique identifier of page
	 * @throws IllegalArgumentException if original bitmap cannot be loaded
	 */
	public EffectEditor(Context context, int pictureId) throws IllegalArgumentException {
		// Disabled during restore, so replaying and assigning values does not write back into the
		// store being read.
		historyEnabled = false;

		this.context = context;
		this.pictureId = pictureId;
		this.store = new TattooPreferences(context, pictureId);
		
		this.name = store.getName();
		this.key = store.getRestoreKey();
		
		// key interpreter
		restoreFromKey(context, key);
		// The bitmap stays null when loading fails.
		if (this.bitmap == null) {
			throw new IllegalArgumentException("Bitmap cannot be restored, probably id is incorrect");
		}
		
		this.colored = store.isColored();

		// The fields are assigned after replay, so the stored values override anything replay
		// sets.
		this.store.replay(this);
		
		this.transform = store.getMatrix();
		this.transparency = store.getTransparency();
		this.height = store.getHeight();
		this.width = store.getWidth();
		this.mulColor = store.getMulColor();
		this.addColor = store.getAddColor();
		this.contrast = store.getContrast();
		this.brightness = store.getBrightness();
		this.blur = store.getBlur();
		
		// blurring from the default value
		blurBitmap(this.blur, DEFAULT_BLUR);
		
		this.mode = store.getMode();
		
		// The stored undo list replaces the history built so far.
		this.actionHistory = store.getUndoList();

		historyEnabled = true;
	}

	/**
	 * Loads the bitmap described by the restore key
	 * 
	 * @throws IllegalArgumentException if the key has unknown prefix
	 */
	protected void restoreFromKey(Context context, String key) {
		// key must not be null. A non-numeric resource id makes Integer.parseInt throw
		// NumberFormatException, which is an IllegalArgumentException.
		if (key.startsWith(ASSET_PREFIX)) {
			String path = key.substring(ASSET_PREFIX.length());
			TattooSource tattoo = new AssetPicture(context.getAssets(), path, "dummyName", true, 0, false, false);
			loadTattoo(context, tattoo);
			this.bitmap = tattoo.getBitmap();
			this.recycleFlag = tattoo.shouldRecycle();
		} else if (key.startsWith(FILE_PREFIX)) {
			File file = new File(key.substring(FILE_PREFIX.length()));
			TattooSource tattoo = new FilePictureSource(file, "dummyName", true, 0, false, false);
			loadTattoo(context, tattoo);
			this.bitmap = tattoo.getBitmap();
			this.recycleFlag = tattoo.shouldRecycle();
		} else if (key.startsWith(RESOURCE_PREFIX)) {
			int resourceId = Integer.parseInt(key.substring(RESOURCE_PREFIX.length()));
			TattooSource tattoo = new ResourcePicture(resourceId, "dummyName", true, 0, false, false);
			loadTattoo(context, tattoo);
			this.bitmap = tattoo.getBitmap();
			this.recycleFlag = tattoo.shouldRecycle();
		} else {
			throw new IllegalArgumentException("This restoreKey is not supported");
		}
	}

    /**
     * Also wipes the store and rewrites key, name and flag into it. The action history restarts
     * with a single add action.
     */
    protected void resetState() {
        transform = null;
        transparency = DEFAULT_TRANSPARENCY;
        height = DEFAULT_HEIGHT;
        width = 1f;
        pathHistory.clear();

        mulColor = DEFAULT_MUL_COLOR;
        addColor = DEFAULT_ADD_COLOR;
        contrast = DEFAULT_CONTRAST;
        brightness = 0f;
        blur = DEFAULT_BLUR;

        actionHistory.clear();
        recordAddAction();

        store.clear();

        store.setRestoreKey(key);
        store.setName(name);
        store.setColored(colored);
    }

    /**
	 * Used as external call to reset state.
	 * 
	 * @see #resetState()
	 */
	public void reset() {
		resetState();
	}

	protected boolean loadTattoo(Context context, TattooSource tattoo){
		return TattooLoadTask.loadBitmap(context, tattoo);
	}
	
	public int getPictureId() {
		return pictureId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * Replaces current image with specified one
	 * 
	 * @param tattoo new image to apply
	 * @param clearHistory flag determines if erase history is cleared
	 */
	public void replacePicture(TattooSource tattoo, boolean clearHistory) {
		this.replacing = true;

		// Releases the old bitmap and blur objects before taking the new bitmap. The store is
		// kept.
		releaseResources(false);
		
		if (clearHistory) {
			// clearing history
			pathHistory.clear();
			
			// Only erase actions are dropped. Other actions stay in the history.
			for (Iterator<EffectProperty> it = actionHistory.iterator(); it.hasNext();) {
				EffectProperty action = it.next();
				
				if (action instanceof EraseEffect) {
					it.remove();
				}
			}
			
			store.clear();
		}

		this.name = tattoo.getName();
		store.setName(name);

		this.bitmap = tattoo.getBitmap();
		this.recycleFlag = tattoo.shouldRecycle();

		this.key = toKey(tattoo);
        store.setRestoreKey(key);

		this.colored = tattoo.isColored();
        store.setColored(colored);

		// blurring from the default value
		blurBitmap(blur, DEFAULT_BLUR);
	}

	/**
	 * The bitmap is recycled when recycleFlag is set. Otherwise it goes back to the tattoo cache
	 * pool. RenderScript objects are destroyed with errors ignored, and each reference is nulled
	 * so blurBitmap recreates them. The store is cleared only when clearCache and historyEnabled
	 * are both true. The context is dropped only then too, since replacePicture blurs with it.
	 */
	private void releaseResources(boolean clearCache) {
		if (clearCache) {
			context = null;
		}

		// release bitmap resources
		if (bitmap != null) {
			if (recycleFlag) {
				bitmap.recycle();
			} else {
				MainActivity.getTattooCache().recyclePoolItem(bitmap);
			}
		}
		
		if (blurSource != null) {
			blurSource.recycle();
			blurSource = null;
		}
		
		// RenderScript release
		if(renderScript != null) {
			try {
				renderScript.destroy();
			} catch (Throwable e) {
				// ignore all errors
			}
			renderScript = null;
		}
		if(inputAllocation != null) {
			try {
				inputAllocation.destroy();
			} catch (Throwable e) {
				// ignore all errors
			}
			inputAllocation = null;
		}
		if(outputAllocation != null) {
			try {
				outputAllocation.destroy();
			} catch (Throwable e) {
				// ignore all errors
			}
			outputAllocation = null;
		}
		if(blurScript != null) {
			try {
				blurScript.destroy();
			} catch (Throwable e) {
				// ignore all errors
			}
			blurScript = null;
		}
		
		// cleaning up persistent store
		if (clearCache && historyEnabled) {
			store.clear();
		}
	}

	public void setTransform(Matrix transform) {
		this.transform = transform;

		if (historyEnabled) {
			store.setMatrix(transform);
		}
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;

		if (historyEnabled) {
			store.setTransparency(transparency);
		}
	}

	public void setHeight(float height) {
		this.height = height;
		
		if (historyEnabled) {
			store.setHeight(height);
		}
	}

	public void setWidth(float width) {
		this.width = width;
		
		if (historyEnabled) {
			store.setWidth(width);
		}
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
		
		if (historyEnabled) {
			store.setContrast(contrast);
		}
	}

	public void setColors(int mulColor, int addColor) {
		this.mulColor = mulColor;
		this.addColor = addColor;
		
		if (historyEnabled) {
			store.setMulColor(mulColor);
			store.setAddColor(addColor);
		}
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		
		if (historyEnabled) {
			store.setBrightness(brightness);
		}
	}

	public void setBlur(float blur) {
		// this.blur changes only when the blur was applied. The store always receives the
		// requested value.
		if (blurBitmap(blur, this.blur)) {
			this.blur = blur; // stored only when blur was applied
		}
		
		if (historyEnabled) {
			store.setBlur(blur);
		}
	}
	
	/**
	 * Applies blurring filter to bitmap, blur value change is ignored if too small value change happens
	 * 
	 * @param blurValue
	 * @param initBlurValue
	 * @return true when blur is applied, or false when nothing is done
	 */
	private boolean blurBitmap(float blurValue, float initBlurValue) {
		// checking if blur value is different enough to apply changes
		if (Math.abs(blurValue - initBlurValue) > BLUR_THRESHOLD) {
			// The unblurred copy is made once, and every later blur starts from it rather than
			// from the already blurred bitmap. A null config falls back to ARGB_8888.
			if (blurSource == null) {
				final Bitmap.Config config;
				
				if (bitmap.getConfig() != null) {
					config = bitmap.getConfig();
				} else {
					config = Bitmap.Config.ARGB_8888;
				}

				blurSource = bitmap.copy(config, true);
			}
			
			if (blurSource != null) {
				try {
					// tries to initialize renderScript
					if (blurSource != null && renderScript == null) {
						renderScript = RenderScript.create(context);
						inputAllocation = Allocation.createFromBitmap(renderScript, blurSource);
				        outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
				        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
						blurScript.setInput(inputAllocation);
					}
					
					// ScriptIntrinsicBlur accepts radii greater than 0 and up to 25.
					blurScript.setRadius(blurValue);
					blurScript.forEach(outputAllocation);
					outputAllocation.copyTo(bitmap);
				} catch (RSRuntimeException e) {
					Log.e("TattooLoadTask", "Blur failed", e);
					return false;
				}
			}
			
			return blurSource != null;
		} 
		
		return false;
	}

	public void addCircle(float x, float y, float radius) {
		Path p = currentPath();
		p.addCircle(x, y, radius, Path.Direction.CW);
		
		if (historyEnabled) {
			store.addErase(x, y, radius);
		}
	}

	/**
	 * Adds an empty path when the list is empty, so the result is never null.
	 */
	public Path currentPath() {
		if (pathHistory.isEmpty()) {
			pathHistory.addLast(new Path());
		}
		
		return pathHistory.getLast();
	}

	public void clear() {
		saveState();
		
		currentPath().reset();
		
		if (historyEnabled) {
			store.appendClearErases();
		}
	}

	/**
	 * Keeps a copy of the current path, so later erasing does not alter the saved one. An
	 * EraseEffect is also recorded.
	 */
	public void saveState() {
		// keeps a copy of the current path
		while (pathHistory.size() > MAX_HISTORY_SIZE) {
			pathHistory.removeFirst();
		}
		
		pathHistory.addLast(new Path(currentPath()));

		pushAction(new EraseEffect());
		
		if (historyEnabled) {
			store.appendSaveErase();
		}
	}

	/**
	 * The first path stays as the base, so undo needs at least two.
	 */
	public boolean canUndo() {
		return pathHistory.size() > 1;
	}
	
	public boolean canUndoAction() {
		return !actionHistory.isEmpty();
	}
	
	/**
	 * Removes and returns the newest action, or null when the history is empty.
	 */
	public EffectProperty popAction() {
		// only the last item can be taken
		if (canUndoAction()) {
			return actionHistory.removeLast();
		} else {
			return null;
		}
	}

	public String describeLastAction(Context context) {
		if (actionHistory.isEmpty()) {
			return null;
		} else {
			return context.getString(actionHistory.getLast().getLabelResId());
		}
	}
	
	protected void pushAction(EffectProperty action) {
		while (actionHistory.size() > MAX_HISTORY_SIZE) {
			actionHistory.removeFirst();
		}
		
		actionHistory.addLast(action);
	}

	public void undo() {
		if (canUndo()) {
			pathHistory.removeLast();
		}
		
		if (historyEnabled) {
			store.appendUndoErase();
		}
	}
	
	public void recordAddAction() {
		pushAction(new AddEffectAction());
	}

	public void recordColorAction() {
		pushAction(new ColorUndoEffect(mulColor, addColor));
	}

	public void recordFlipHorizontalAction() {
		pushAction(new FlipHorizontalEffect());
	}

	public void recordFlipVerticalAction() {
		pushAction(new FlipVerticalEffect());
	}

	public void recordTransparencyAction() {
		pushAction(new TransparencyUndoAction(transparency));
	}

	public void recordBrightnessAction() {
		pushAction(new BrightnessEffect(brightness));
	}

	public void recordContrastAction() {
		pushAction(new ContrastEffect(contrast));
	}

	public void recordBlurAction() {
		pushAction(new BlurEffect(blur));
	}

	public void recordPositionAction() {
		Matrix savedMatrix = new Matrix(transform);
		pushAction(new UndoPositionEffect(savedMatrix));
	}

	public void recordWidthAction() {
		pushAction(new TattooWidthUndo(width));
	}

	public void recordHeightAction() {
		pushAction(new TattooHeightSetting(height));
	}

	public void restoreAll() {
		store.setRestoreKey(key);
		
		setTransform(transform);
		setTransparency(transparency);
		setHeight(height);
		setWidth(width);
		setColors(mulColor, addColor);
		setContrast(contrast);
		setBrightness(brightness);
		setBlur(blur);
		store.setMode(mode);
		store.setUndoList(actionHistory);
	}
	
	/**
	 * Releases the bitmaps and RenderScript resources and clears the persistent store
	 */
	public void release() {
		releaseResources(true);
	}
	
	/**
	 * Transforms all paths (erase marks) basing on given transformation matrix
	 * 
	 * @param m
	 */
	public void transformPaths(Matrix m) {
		if (m != null) {
			for(Path p: pathHistory) {
				p.transform(m);
			}
			
			if (historyEnabled) {
				store.saveTransformAllPaths(m);
			}
		}
	}
	
	/**
	 * inverseMatrix is reused, so the next call overwrites the returned matrix. transform must not
	 * be null.
	 */
	protected Matrix invertTransform() {
		transform.invert(inverseMatrix);
		return inverseMatrix;
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getBrightness() {
		return brightness;
	}
	
	public float getContrast() {
		return contrast;
	}
	
	public float getBlur() {
		return blur;
	}
	
	public float getWidth() {
		return width;
	}
	
	public boolean isColored() {
		return colored;
	}
	
	public boolean hasRecycleFlag() {
		return recycleFlag;
	}
	
	public int getAddColor() {
		return addColor;
	}
	
	public float getTransparency() {
		return transparency;
	}
	
	public int getMulColor() {
		return mulColor;
	}
	
	public Matrix getTransform() {
		return transform;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public Mode getMode() {
		return mode;
	}
	
	/**
	 * Going from MOVE to ERASE moves the paths by transform. Going from ERASE to MOVE moves them
	 * by its inverse. Other changes, or a null transform, leave the paths untouched.
	 */
	public void setMode(Mode mode) {
		Matrix transformPathsBy = transform;
		
		if(transformPathsBy != null) {
			if(this.mode == Mode.MOVE && mode == Mode.ERASE) {
				// paths follow the current transform
			} else if(this.mode == Mode.ERASE && mode == Mode.MOVE) {
				transformPathsBy = invertTransform();
			} else {
				transformPathsBy = null;
			}
			
			transformPaths(transformPathsBy);
		}
		
		this.mode = mode;
		
		if (historyEnabled) {
			store.setMode(this.mode);
		}
	}
	
	/**
	 * Indicates if tattoo is about to replace another tattoo
	 * @return
	 */
	public boolean isReplacing() {
		return this.replacing;
	}
}
