// Stand-in for the support RenderScript library's androidx.renderscript.Type (an allocation's
// element and size).
package androidx.renderscript;

public class Type extends BaseObj {
	private final Element element;
	private final int x;
	private final int y;

	Type(RenderScript renderScript, Element element, int x, int y) {
		super(renderScript);
		this.element = element;
		this.x = x;
		this.y = y;
	}

	public Element getElement() {
		return element;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
