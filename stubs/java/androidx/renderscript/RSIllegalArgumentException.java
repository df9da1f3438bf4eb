// Stand-in for the support RenderScript library's androidx.renderscript.RSIllegalArgumentException.
package androidx.renderscript;

public class RSIllegalArgumentException extends RSRuntimeException {
	public RSIllegalArgumentException(String message) {
		super(message);
	}
}
