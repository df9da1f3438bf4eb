// Stand-in for the support RenderScript library's androidx.renderscript.Element; only U8_4 (four
// unsigned bytes a cell: RGBA, the layout of an ARGB_8888 bitmap).
package androidx.renderscript;

public class Element extends BaseObj {
	private final int bytesSize;

	private Element(RenderScript renderScript, int bytesSize) {
		super(renderScript);
		this.bytesSize = bytesSize;
	}

	public static Element U8_4(RenderScript renderScript) {
		return new Element(renderScript, 4);
	}

	public int getBytesSize() {
		return bytesSize;
	}
}
