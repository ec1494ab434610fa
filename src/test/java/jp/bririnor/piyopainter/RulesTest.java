/*
 * Checks rules that drawing and display rest on: CanvasView's zoom steps and limits, BrushStatus's
 * smoothing of incoming points, and Spline's interpolation through its samples. Each test builds
 * its object directly and checks worked values.
 */
package jp.bririnor.piyopainter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: zoom steps, stroke smoothing and the spline. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void zoomStepsStayWithinLimits() throws Exception {
		// Initialises MainActivity, running its static initialisers before a CanvasView is built.
		Class.forName("jp.bririnor.piyopainter.MainActivity");
		CanvasView cv = new CanvasView(RuntimeEnvironment.getApplication(), 80, 60);
		// From 256, zoom in doubles to 512, steps by 256 up to 4096, doubles to 8192 and 16384,
		// then stays at 16384.
		int[] in = { 512, 768, 1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328, 3584, 3840, 4096, 8192, 16384, 16384 };
		for (int z : in) {
			cv.zoomIn();
			assertEquals(z, cv.getCanvasZoom());
		}
		// Zooming out from 16384 halves down to 4096 and below that steps by 256.
		int[] out = { 8192, 4096, 3840 };
		for (int z : out) {
			cv.zoomOut();
			assertEquals(z, cv.getCanvasZoom());
		}
		cv.setCanvasZoom(256);
		// At 256 and below, zooming out halves each time and stops at 16.
		int[] down = { 128, 64, 32, 16, 16 };
		for (int z : down) {
			cv.zoomOut();
			assertEquals(z, cv.getCanvasZoom());
		}
		cv.zoomIn();
		assertEquals(32, cv.getCanvasZoom());
		// zoomSet clamps its value into the range 16 to 16384.
		cv.zoomSet(5);
		assertEquals(16, cv.getCanvasZoom());
		cv.zoomSet(20000);
		assertEquals(16384, cv.getCanvasZoom());
	}

	@Test
	public void brushAveragesNewPointsWithHistory() {
		BrushStatus b = new BrushStatus();
		b.setPoint(0, 0, 0);
		// The new raw point is averaged with the last two smoothed points: (9 + 0 + 0) / 3 = 3, y
		// gives 1 and pressure gives 0.3.
		b.pushNewPoint(9, 3, 0.9f);
		assertEquals(3, b.x[0], 1e-6);
		assertEquals(1, b.y[0], 1e-6);
		assertEquals(0.3f, b.pressure[0], 1e-6);
		// (9 + 3 + 0) / 3 = 4, and the history shifts so that x reads 4, 3, 0.
		b.pushNewPoint(9, 3, 0.9f);
		assertEquals(4, b.x[0], 1e-6);
		assertEquals(3, b.x[1], 1e-6);
		assertEquals(0, b.x[2], 1e-6);
		// With a correction buffer length of 1 there is no averaging, so the raw x of 20 comes
		// through.
		b.correctionBufferLen = 1;
		b.pushNewPoint(20, 3, 0.9f);
		assertEquals(20, b.x[0], 1e-6);
	}

	@Test
	public void splinePassesThroughItsSamples() {
		Spline s = new Spline();
		float[] sp = { 0, 2, 1, 3 };
		s.init(sp, 4);
		for (int i = 0; i < 4; i++)
			assertEquals(sp[i], s.calc(i), 1e-5);
		// calc2 takes a segment index and a fraction within it, so segment 1 at 0.5 is the same
		// point as 1.5.
		assertEquals(s.calc(1.5f), s.calc2(1, 0.5f), 1e-6);
		assertEquals(sp[3], s.calc(3), 1e-5);
		// Natural ends: no curvature at the first and last sample.
		assertEquals(0, s.c[0], 1e-6);
		s.init(new float[] { 0, 1, 4 }, 3);
		assertEquals(1, s.calc2(1, 0), 1e-6);
		// Fractions 0 and 1 of segment 1 give its two end samples, 1 and 4, and calcV is positive
		// midway along this rising segment.
		assertEquals(4, s.calc2(1, 1), 1e-5);
		assertTrue(s.calcV(1, 0.5f) > 0);
	}
}
