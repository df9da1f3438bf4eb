// Stand-in for the support RenderScript library's androidx.renderscript.ScriptIntrinsicBlur: a
// real Gaussian blur, in Java, of the input allocation into the output (they may be the same).
// Like the intrinsic, it works on premultiplied colour, takes radii in (0, 25] and uses
// sigma = 0.4 * radius + 0.6.
package androidx.renderscript;

import android.graphics.Color;

public final class ScriptIntrinsicBlur extends Script {
	private float radius = 5f;
	private Allocation input;

	private ScriptIntrinsicBlur(RenderScript renderScript) {
		super(renderScript);
	}

	public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
		renderScript.validate();
		// Only a four-byte element passes here, and a failure is an RSRuntimeException; the
		// library also accepts a single-byte U8 element and throws RSIllegalArgumentException.
		if (element.getBytesSize() != 4) {
			throw new RSRuntimeException("Unsupported element type.");
		}
		return new ScriptIntrinsicBlur(renderScript);
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) {
			throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
		}
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		checkValid();
		if (input == null) {
			throw new RSRuntimeException("Input allocation is not set");
		}
		int width = input.getType().getX();
		int height = input.getType().getY();
		if (output.getType().getX() != width || output.getType().getY() != height) {
			throw new RSRuntimeException("Input and output sizes differ");
		}
		float[] kernel = kernel(radius);
		int half = kernel.length / 2;
		int[] pixels = input.readPixels();
		int count = width * height;
		float[][] channels = new float[4][count];
		for (int i = 0; i < count; i++) {
			int color = pixels[i];
			float alpha = Color.alpha(color);
			channels[0][i] = alpha;
			channels[1][i] = Color.red(color) * alpha / 255f;
			channels[2][i] = Color.green(color) * alpha / 255f;
			channels[3][i] = Color.blue(color) * alpha / 255f;
		}
		float[] line = new float[Math.max(width, height)];
		for (float[] channel : channels) {
			for (int y = 0; y < height; y++) {
				int row = y * width;
				for (int x = 0; x < width; x++) {
					float sum = 0;
					for (int k = -half; k <= half; k++) {
						int xx = Math.min(width - 1, Math.max(0, x + k));
						sum += channel[row + xx] * kernel[k + half];
					}
					line[x] = sum;
				}
				System.arraycopy(line, 0, channel, row, width);
			}
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					float sum = 0;
					for (int k = -half; k <= half; k++) {
						int yy = Math.min(height - 1, Math.max(0, y + k));
						sum += channel[yy * width + x] * kernel[k + half];
					}
					line[y] = sum;
				}
				for (int y = 0; y < height; y++) {
					channel[y * width + x] = line[y];
				}
			}
		}
		for (int i = 0; i < count; i++) {
			int alpha = clamp(channels[0][i]);
			if (alpha == 0) {
				pixels[i] = 0;
			} else {
				float scale = 255f / alpha;
				pixels[i] = Color.argb(alpha, clamp(channels[1][i] * scale), clamp(channels[2][i] * scale),
						clamp(channels[3][i] * scale));
			}
		}
		output.writePixels(pixels);
	}

	private static float[] kernel(float radius) {
		int half = (int) Math.ceil(radius);
		float sigma = 0.4f * radius + 0.6f;
		float[] kernel = new float[2 * half + 1];
		float total = 0;
		for (int i = -half; i <= half; i++) {
			kernel[i + half] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
			total += kernel[i + half];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= total;
		}
		return kernel;
	}

	private static int clamp(float value) {
		return Math.min(255, Math.max(0, Math.round(value)));
	}
}
