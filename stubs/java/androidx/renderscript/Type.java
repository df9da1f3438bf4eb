// Stand-in for the support RenderScript library's androidx.renderscript.Type (an allocation's
// size; the element is always U8_4 here).
package androidx.renderscript;

public class Type extends BaseObj {
	private final int x;
	private final int y;

	Type(RenderScript renderScript, int x, int y) {
		super(renderScript);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
