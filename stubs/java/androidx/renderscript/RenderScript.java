// Stand-in for the support RenderScript library's androidx.renderscript.RenderScript (a context),
// which ships with the Android build tools, not with a registry, and has no runtime under
// Robolectric. Here the scripts run in Java on the bitmaps.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
	private boolean destroyed;

	private RenderScript() {
	}

	/**
	 * The context is ignored and no native context is made, unlike the library, which sets one up
	 * from it.
	 */
	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	void validate() {
		if (destroyed) {
			throw new RSRuntimeException("Calling RS with no Context active");
		}
	}

	public void destroy() {
		validate();
		destroyed = true;
	}
}
