// Stand-in for the support RenderScript library's androidx.renderscript.Script (base of every
// script).
package androidx.renderscript;

public class Script extends BaseObj {
	Script(RenderScript renderScript) {
		super(renderScript);
	}
}
