/*
 * Persists the editing state of one tattoo slot in its own SharedPreferences file: name, transform
 * matrix, colors, effect values, mode and undo list. It also keeps an ordered log of erase
 * commands under path0, path1 and so on. Setters commit synchronously and return the result.
 * Getters, except getMatrix, throw IllegalArgumentException when their key was never written.
 * replay reads the log back in order into an EffectEditor and resumes numbering after its last
 * entry.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TattooPreferences {

	private static final String PREFS_PREFIX = "tattoo";

	private static final String KEY_NAME = "name";

	private static final String KEY_RESTORE_KEY = "restoreKey";

	private static final String KEY_IS_COLORED = "isColored";

	private static final String KEY_MATRIX = "matrix";

	private static final String KEY_TRANSPARENCY = "transparency";
	
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_WIDTH = "width";

	private static final String KEY_MUL_COLOR = "mulColor";
	private static final String KEY_ADD_COLOR = "addColor";

	private static final String KEY_CONTRAST = "contrast";
	private static final String KEY_BRIGHTNESS = "brightness";
	private static final String KEY_BLUR = "blur";

	private static final String KEY_MODE = "mode";

	private static final String KEY_UNDO_LIST = "undoList";

	private static final String KEY_PATH = "path";

	private static final String KEY_UNDO_ERASE = "undoErase";
	private static final String KEY_SAVE_ERASE = "saveErase";
	private static final String KEY_ERASE = "erase";
	private static final String KEY_CLEAR_ERASES = "clearErases";

	private static final String KEY_TRANSFORM_ALL_PATHS = "transformAllPaths";
	/**
	 * Selects which preferences file this instance reads and writes.
	 */
	private final int tattooIndex;
	private final Context context;
	/**
	 * -1 means no command is written yet, so the first append goes to path0; clear sets it back
	 * to -1. Only replay restores it from the stored log. Appending before replay starts again at
	 * path0 and overwrites entries.
	 */
	private int pathIndex = -1;
	/**
	 * Scratch buffer reused by each matrixToString call.
	 */
	private float[] matrixValues = new float[9];

	public TattooPreferences(Context context, int tattooIndex) {
		this.context = context;
		this.tattooIndex = tattooIndex;
	}

	/**
	 * Writes the nine matrix values separated by commas, so identity becomes
	 * 1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0. A null matrix gives null.
	 */
	private String matrixToString(Matrix matrix) {
		if (matrix == null)
			return null;

		matrix.getValues(matrixValues);
		StringBuilder sb = new StringBuilder();
		for (float f : matrixValues) {
			sb.append(f).append(",");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	private SharedPreferences getPrefs() {
		// One file per tattoo index: index 3 uses the file tattoo3.
		return context.getSharedPreferences(PREFS_PREFIX + tattooIndex, Context.MODE_PRIVATE);
	}

	public void clear() {
		// Clear is applied asynchronously, unlike the setters, which commit.
		getPrefs().edit().clear().apply();
		pathIndex = -1;
	}

	public static void clearAll(Context context) {
		// Clears files tattoo0 through tattoo14 whatever indices were used. The pathIndex of live
		// instances is left as it is.
		for (int i = 0; i < 15; i++) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX + i, Context.MODE_PRIVATE);
			prefs.edit().clear().apply();
		}
	}

	public boolean setName(String name) {
		return getPrefs().edit().putString(KEY_NAME, name).commit();
	}

	public boolean setHeight(float height) {
		return getPrefs().edit().putFloat(KEY_HEIGHT, height).commit();
	}

	public boolean setTransparency(float transparency) {
		return getPrefs().edit().putFloat(KEY_TRANSPARENCY, transparency).commit();
	}

	public boolean setWidth(float width) {
		return getPrefs().edit().putFloat(KEY_WIDTH, width).commit();
	}

	/**
	 * Unlike the other getters there is no key check, so an unset matrix returns null.
	 */
	public Matrix getMatrix() {
		String matrixString = getPrefs().getString(KEY_MATRIX, null);
		return stringToMatrix(matrixString);
	}

	public EffectFragment.Mode getMode() throws IllegalArgumentException {
		checkKeyExists(KEY_MODE);
		return EffectFragment.Mode.fromId(getPrefs().getInt(KEY_MODE, -1));
	}

	public int getMulColor() throws IllegalArgumentException {
		checkKeyExists(KEY_MUL_COLOR);
		return getPrefs().getInt(KEY_MUL_COLOR, -0x1);
	}

	public boolean isColored() throws IllegalArgumentException {
		checkKeyExists(KEY_IS_COLORED);
		return getPrefs().getBoolean(KEY_IS_COLORED, false);
	}

	public String getName() throws IllegalArgumentException {
		checkKeyExists(KEY_NAME);
		return getPrefs().getString(KEY_NAME, null);
	}

	public String getRestoreKey() throws IllegalArgumentException {
		checkKeyExists(KEY_RESTORE_KEY);
		return getPrefs().getString(KEY_RESTORE_KEY, null);
	}

	public float getTransparency() throws IllegalArgumentException {
		checkKeyExists(KEY_TRANSPARENCY);
		return getPrefs().getFloat(KEY_TRANSPARENCY, 0.8f);
	}

	public LinkedList<EffectProperty> getUndoList() throws IllegalArgumentException {
		checkKeyExists(KEY_UNDO_LIST);

		// Deserializes the string written by setUndoList through EffectPropertyManager.
		LinkedList<EffectProperty> ep = EffectPropertyManager.deserialize(getPrefs().getString(KEY_UNDO_LIST, ""));
		return ep;
	}

	public float getWidth() throws IllegalArgumentException {
		checkKeyExists(KEY_WIDTH);
		return getPrefs().getFloat(KEY_WIDTH, 1f);
	}

	/**
	 * These three append a command to the path log and return the commit result.
	 */
	public boolean appendClearErases() {
		return appendPath(KEY_CLEAR_ERASES);
	}

	public boolean appendSaveErase() {
		return appendPath(KEY_SAVE_ERASE);
	}

	public boolean appendUndoErase() {
		return appendPath(KEY_UNDO_ERASE);
	}

	/**
	 * Inverse of matrixToString: splits on commas and parses each float. Null input returns null,
	 * and a malformed number throws NumberFormatException.
	 */
	private Matrix stringToMatrix(String matrixString) {
		Matrix m = null;
		if (matrixString != null) {
			String[] fl = matrixString.split(",");
			float[] values = new float[fl.length];
			for (int i = 0; i < fl.length; i++)
				values[i] = Float.parseFloat(fl[i]);
			m = new Matrix();
			m.setValues(values);
		}
		return m;
	}

	/**
	 * Shared by the getters, so an unset key throws IllegalArgumentException instead of yielding
	 * the fallback passed to the SharedPreferences getter.
	 */
	private void checkKeyExists(String key) {
		if (!getPrefs().contains(key)) {
			throw new IllegalArgumentException();
		}
	}

	public boolean setRestoreKey(String key) {
		return getPrefs().edit().putString(KEY_RESTORE_KEY, key).commit();
	}

	public boolean setMulColor(int mulColor) {
		return getPrefs().edit().putInt(KEY_MUL_COLOR, mulColor).commit();
	}

	public float getHeight() throws IllegalArgumentException {
		checkKeyExists(KEY_HEIGHT);
		return getPrefs().getFloat(KEY_HEIGHT, 1f);
	}

	public boolean setColored(boolean value) {
		return getPrefs().edit().putBoolean(KEY_IS_COLORED, value).commit();
	}

	public boolean setBrightness(float brightness) {
		return getPrefs().edit().putFloat(KEY_BRIGHTNESS, brightness).commit();
	}

	public boolean setMatrix(Matrix matrix) {
		return getPrefs().edit().putString(KEY_MATRIX, matrixToString(matrix)).commit();
	}

	public boolean saveTransformAllPaths(Matrix transformMatrix) {
		String matrixString = matrixToString(transformMatrix);
		// Stored as transformAllPaths;<matrix>. The semicolon separates the command from its
		// argument, and the commas stay inside the matrix part.
		String pathString = String.format(Locale.US, "%s;%s", KEY_TRANSFORM_ALL_PATHS, matrixString);
		return appendPath(pathString);
	}

	public float getContrast() throws IllegalArgumentException {
		checkKeyExists(KEY_CONTRAST);
		return getPrefs().getFloat(KEY_CONTRAST, 1.0f);
	}

	public boolean setAddColor(int addColor) {
		return getPrefs().edit().putInt(KEY_ADD_COLOR, addColor).commit();
	}

	public boolean setBlur(float blur) {
		return getPrefs().edit().putFloat(KEY_BLUR, blur).commit();
	}

	public int getAddColor() throws IllegalArgumentException {
		checkKeyExists(KEY_ADD_COLOR);
		return getPrefs().getInt(KEY_ADD_COLOR, 0xFF000000);
	}

	public boolean setMode(EffectFragment.Mode mode) {
		// Stores the mode's integer id, which getMode turns back through Mode.fromId.
		return getPrefs().edit().putInt(KEY_MODE, mode.getId()).commit();
	}

	public boolean setUndoList(List<EffectProperty> undoList) {
		return getPrefs().edit().putString(KEY_UNDO_LIST, EffectPropertyManager.serialize(undoList)).commit();
	}

	public boolean setContrast(float contrast) {
		return getPrefs().edit().putFloat(KEY_CONTRAST, contrast).commit();
	}

	public float getBrightness() throws IllegalArgumentException {
		checkKeyExists(KEY_BRIGHTNESS);
		return getPrefs().getFloat(KEY_BRIGHTNESS, 0.0f);
	}

	// Stores the command under the next free "path<index>" key
	private boolean appendPath(String pathString) {
		// The key is path plus the index, so path7 follows seven earlier appends. replay stops at
		// the first missing index, so the keys must stay without gaps.
		++pathIndex;
		return getPrefs().edit().putString(KEY_PATH + pathIndex, pathString).commit();
	}

	public boolean addErase(float x, float y, float r) {
		// Locale.US keeps a dot as the decimal separator, so that replay's Float.parseFloat can
		// read it back. %f gives six decimals, for example erase;10.500000,20.000000,5.000000.
		String commandString = String.format(Locale.US, "%s;%f,%f,%f", KEY_ERASE, x, y, r);
		return appendPath(commandString);
	}

	public void replay(EffectEditor editor) {
		// Walks path0, path1 and onward until the first missing key, dispatching each command to
		// the editor in stored order. Unknown commands are skipped but still counted.
		String str = getPrefs().getString(KEY_PATH + 0, null);
		int i = 0;
		while (str != null) {
			// Commands without arguments have only params[0]. Erase and transformAllPaths read
			// their arguments from params[1].
			String[] params = str.split(";");
			String command = params[0];
			if (command.equals(KEY_ERASE)) {
				String erasePathString = params[1];
				String[] paramsErasePath = erasePathString.split(",");
				float x = Float.parseFloat(paramsErasePath[0]);
				float y = Float.parseFloat(paramsErasePath[1]);
				float r = Float.parseFloat(paramsErasePath[2]);
				editor.addCircle(x, y, r);
			} else if (command.equals(KEY_UNDO_ERASE)) {
				editor.undo();
			} else if (command.equals(KEY_SAVE_ERASE)) {
				editor.saveState();
			} else if (command.equals(KEY_CLEAR_ERASES)) {
				editor.clear();
			} else if (command.equals(KEY_TRANSFORM_ALL_PATHS)) {
				String matrixString = params[1];
				Matrix m = stringToMatrix(matrixString);
				editor.transformPaths(m);
			}
			++i;
			str = getPrefs().getString(KEY_PATH + i, null);
		}
		// Points at the last replayed entry, so the next append continues the log. With no entries
		// i is 0, and this gives -1 again.
		pathIndex = i - 1;
	}

	public float getBlur() throws IllegalArgumentException {
		checkKeyExists(KEY_BLUR);
		return getPrefs().getFloat(KEY_BLUR, 0.01f);
	}

}
