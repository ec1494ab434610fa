/*
 * Checks that LineRenderer's native drawing path paints the same pixels and reports the same
 * updated rectangles as its Java path, and that thin strokes stay inside the buffer and saturate
 * alpha. Target pairs each bitmap with an int buffer of the same size, binds a BrushStatus to the
 * renderer and fixes the mode before any drawing. stroke() feeds points through the brush and
 * calls drawLine once per point, recording each segment's rectangle. Tests build a Java and a
 * native Target with identical brushes and compare their buffers channel by channel.
 */
package jp.bririnor.piyopainter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Java renderer and its native twin, on buffers joined as CanvasView joins them. */
@RunWith(RobolectricTestRunner.class)
public class LineRendererTest {
	/**
	 * One drawing target: the temp bitmap and buffer, the image bitmap and buffer, a brush and a
	 * renderer bound to all four.
	 */
	static class Target {
		Bitmap tmp, img;
		int[] tmpBuf, buf;
		BrushStatus brush = new BrushStatus();
		LineRenderer r;

		Target(int width, int height, boolean nativeMode, int fill) {
			tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			tmpBuf = new int[width * height];
			buf = new int[width * height];
			// The image buffer and its bitmap start with the same fill, so a stroke that paints
			// into the image has a known background to blend with.
			Arrays.fill(buf, fill);
			img.setPixels(buf, 0, width, 0, 0, width, height);
			r = new LineRenderer(tmp, tmpBuf, img, buf);
			r.setBrush(brush);
			r.m_nativeMode = nativeMode;
		}

		/** Draws each segment of the stroke as the app does; each point is x, y, pressure. */
		Rect[] stroke(float[][] points) {
			Rect[] rects = new Rect[points.length];
			// The first point only places the brush, yet drawLine still runs for it, so the result
			// holds one rectangle per point, the first included.
			brush.setPoint(points[0][0], points[0][1], points[0][2]);
			for (int i = 0; i < points.length; i++) {
				if (i > 0)
					brush.pushNewPoint(points[i][0], points[i][1], points[i][2]);
				r.drawLine();
				// A copy is kept because the next line empties the renderer's rectangle, which
				// makes each entry cover only its own segment.
				rects[i] = new Rect(r.getUpdatedRect());
				r.getUpdatedRect().setEmpty();
			}
			return rects;
		}
	}

	@Before
	public void loadLibrary() throws Exception {
		// Class.forName initialises MainActivity and runs its static initialisers before any
		// native-mode renderer draws.
		Class.forName("jp.bririnor.piyopainter.MainActivity");
	}

	/**
	 * Compares all four 8-bit channels of each pixel and allows a difference of one, so 0x80
	 * against 0x81 passes while 0x80 against 0x82 fails.
	 */
	static void assertSamePixels(int[] expected, int[] actual) {
		for (int i = 0; i < expected.length; i++)
			for (int s = 0; s < 32; s += 8)
				if (Math.abs(((expected[i] >>> s) & 0xFF) - ((actual[i] >>> s) & 0xFF)) > 1)
					fail("pixel " + i + ": " + Integer.toHexString(expected[i]) + " != " + Integer.toHexString(actual[i]));
	}

	@Test
	public void nativePathPaintsWhatJavaPaints() {
		// Two points repeat, giving zero-length segments, and the stroke turns back on itself so
		// the cases include sharp corners.
		float[][] points = { { 30, 40, 0.2f }, { 60, 50, 0.5f }, { 90, 80, 1 }, { 100, 110, 0.7f },
				{ 70, 130, 0.4f }, { 40, 100, 1 }, { 40, 100, 1 }, { 120, 100, 1 }, { 195, 145, 0.9f },
				{ 215, 160, 1 }, { 215, 160, 1 } };
		int changed = 0;
		// 2 modes × 6 shapes × 3 qualities × 5 widths give 180 brush settings, each drawn once in
		// Java and once natively.
		for (boolean emode : new boolean[] { false, true })
			for (int shape : new int[] { 0, 16, 17, 32, 48, 49 })
				for (int quality : new int[] { -1, 0, 1 })
					for (float width : new float[] { 0.6f, 1, 5, 20, 40 }) {
						Target java = new Target(200, 150, false, 0xC0336699), jni = new Target(200, 150, true, 0xC0336699);
						for (Target t : new Target[] { java, jni }) {
							t.brush.emode = emode;
							t.brush.shape = shape;
							t.brush.quality = quality;
							t.brush.width = t.brush.widthE = width;
							t.brush.a = 200;
							t.brush.aOW = 90;
							t.brush.p2a = 1;
							t.brush.r = 10;
							t.brush.g = 120;
							t.brush.b = 250;
						}
						String c = "emode " + emode + " shape " + shape + " quality " + quality + " width " + width;
						assertArrayEquals(c, java.stroke(points), jni.stroke(points));
						// In eraser mode the stroke lands in the image buffer, otherwise in the
						// temp buffer, so that buffer is the one compared.
						int[] painted = emode ? java.buf : java.tmpBuf;
						assertSamePixels(painted, emode ? jni.buf : jni.tmpBuf);
						// Counts settings whose stroke changed anything, against a fresh fill for
						// the image buffer or all zeros for the temp buffer.
						if (!Arrays.equals(painted, emode ? new Target(200, 150, false, 0xC0336699).buf : new int[200 * 150]))
							changed++;
					}
		// More than 150 of the 180 settings must paint, so matching output cannot come from both
		// paths drawing nothing.
		assertTrue(changed > 150);
	}

	@Test
	public void widthOneStrokeOffTheEdgesStaysInside() {
		for (boolean nativeMode : new boolean[] { false, true }) {
			Target t = new Target(100, 80, nativeMode, 0);
			t.brush.width = 1;
			// The vertical stroke at x 50.5 runs past the bottom edge at y 80, and the next one
			// past the right edge at x 100.
			t.stroke(new float[][] { { 50.5f, 70, 1 }, { 50.5f, 79.5f, 1 }, { 50.5f, 90, 1 }, { 50.5f, 95, 1 } });
			t.stroke(new float[][] { { 90, 40.5f, 1 }, { 99.5f, 40.5f, 1 }, { 110, 40.5f, 1 }, { 115, 40.5f, 1 } });
			assertTrue(t.tmpBuf[79 * 100 + 50] >>> 24 > 0);
			assertTrue(t.tmpBuf[40 * 100 + 99] >>> 24 > 0);
			// Index 41 × 100 is pixel (0, 41), where a write at x 100 on row 40 would land, so it
			// must stay empty.
			assertEquals(0, t.tmpBuf[41 * 100]);
		}
	}

	@Test
	public void thinOverwriteStrokeSaturatesAlpha() {
		for (boolean nativeMode : new boolean[] { false, true }) {
			Target t = new Target(100, 80, nativeMode, 0);
			t.brush.shape = 32;
			t.brush.width = 1;
			t.brush.aOW = 255;
			// Smoothed, the stroke runs out and back over x 28 to 38, where each pixel takes more than
			// two half dabs of alpha 100.
			t.stroke(new float[][] { { 20, 40.5f, 1 }, { 80, 40.5f, 1 }, { 20, 40.5f, 1 } });
			// With alpha 255 the overwrite shape must reach full alpha at each x from 28 to 38 on
			// row 40, in both modes.
			for (int x = 28; x <= 38; x++)
				assertEquals("x " + x + " native " + nativeMode, 255, t.tmpBuf[40 * 100 + x] >>> 24);
		}
	}
}
