// Stand-in for the support RenderScript library's androidx.renderscript.BaseObj (what every
// RenderScript object shares: destroy).
package androidx.renderscript;

public class BaseObj {
	final RenderScript renderScript;
	private boolean destroyed;

	BaseObj(RenderScript renderScript) {
		if (renderScript == null) {
			throw new RSRuntimeException("Invalid RenderScript context");
		}
		this.renderScript = renderScript;
	}

	void checkValid() {
		if (destroyed) {
			throw new RSRuntimeException("Object already destroyed");
		}
		renderScript.validate();
	}

	/**
	 * Only marks this object destroyed; unlike the library, nothing native is released.
	 */
	public void destroy() {
		if (destroyed) {
			throw new RSRuntimeException("Object already destroyed");
		}
		destroyed = true;
	}
}
