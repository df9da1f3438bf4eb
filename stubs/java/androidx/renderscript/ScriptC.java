// Stand-in for the support RenderScript library's androidx.renderscript.ScriptC, the base of the
// classes the build tools generate from .rs kernels. With no RenderScript compiler or runtime here,
// a subclass runs its kernel in Java (Allocation.readPixels/writePixels or copyTo/copyFrom).
package androidx.renderscript;

public class ScriptC extends Script {
	protected ScriptC(RenderScript renderScript) {
		super(renderScript);
	}
}
