/*
 * Drives MainActivity under Robolectric as a user and the system would: start() builds the
 * activity, runs the main looper until idle and finds the CanvasView as the first child of the
 * canvas layout. The helpers synthesise multi-pointer touch events, finger strokes and clicks, and
 * read pixels from the selected layer. The tests cover the starting canvas size for each heap
 * size, composing the display at zoom and scroll, zoom buttons and pinch, scrolling in move mode,
 * pen and eraser strokes, the brush menu, clearing, the benchmark, the options menu and rotation.
 * A shadow surface with a slow lockCanvas lets one test destroy the surface while the drawing
 * thread is mid-frame.
 */
package jp.bririnor.piyopainter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each job of the app, driven from MainActivity as a user and Android would drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by start(), so every test calls it before using these fields.
	 */
	ActivityController<MainActivity> controller;
	MainActivity a;
	CanvasView cv;
	RelativeLayout rl;

	/** A surface whose lockCanvas takes a while before it gives a canvas, as a busy screen's may. */
	@Implements(SurfaceView.class)
	public static class ShadowSlowSurfaceView extends ShadowSurfaceView {
		/**
		 * The test thread replaces this latch while the drawing thread counts it down, and
		 * volatile makes the new latch visible to that thread.
		 */
		static volatile CountDownLatch locking = new CountDownLatch(1);
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				locking.countDown();
				// Busy-waits 200 ms (200,000,000 ns) inside lockCanvas, which keeps the drawing
				// thread in a frame while the test destroys the surface.
				for (long end = System.nanoTime() + 200_000_000L; System.nanoTime() < end;)
					Thread.onSpinWait();
				// 400 × 300 matches the size passed to surfaceChanged in the display test.
				return new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Starts the app as the system would, with its layout done. */
	void start() {
		// setup() takes the activity through create, start and resume and makes it visible, and
		// idling the looper runs posted work such as layout.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		a = controller.get();
		rl = a.findViewById(R.id.rlCanvas);
		cv = (CanvasView) rl.getChildAt(0);
	}

	void touch(int action, float... xy) {
		// xy holds x, y pairs, one per pointer, and pointer ids run 0 to n − 1 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Both event times are 0, and x and y precision are 1; dispatching through the view
		// reaches its touch listeners as a real event would.
		cv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** One finger down, through each point, and up at the last. */
	void stroke(float... xy) {
		// Every other point is a move, and the up event repeats the last point.
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	void drawMode() {
		// The app starts in move mode, where a drag scrolls; this toggle switches the canvas to
		// drawing.
		a.findViewById(R.id.tglReadOnly).performClick();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	int layerPixel(int x, int y) {
		// Reads the layer currently selected in the view, which is where strokes are merged.
		return cv.m_imgLayer[cv.getSelectedLayer()].getPixel(x, y);
	}

	@Test
	public void startsWithSmallCanvasOnLowMemory() {
		start();
		// Without a heap size override the default heap counts as low memory, so the canvas is cut
		// to a quarter of the area, 800 × 600 instead of 1600 × 1200.
		assertEquals("十分なメモリを確保できないためキャンバスを1/4サイズに制限しました", ShadowToast.getTextOfLatestToast());
		assertEquals(800, cv.getCanvasWidth());
		assertEquals(600, cv.getCanvasHeight());
		assertEquals(3, cv.getLayers());
		assertEquals(3, cv.m_imgLayer.length);
		assertSame(cv, rl.getChildAt(0));
		assertEquals(View.GONE, a.findViewById(R.id.llLeftMenu).getVisibility());
		// The checker shows through the empty layers: two opaque greys from the native call.
		Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cv.doDraw(new Canvas(bmp));
		Set<Integer> colours = new HashSet<>();
		// Sampling along the line y = x / 2 across 64 pixels crosses several checker cells, so
		// both greys appear.
		for (int x = 0; x < 64; x++)
			colours.add(bmp.getPixel(x, x / 2));
		assertEquals(2, colours.size());
		for (int c : colours) {
			assertEquals(0xFF, c >>> 24);
			assertTrue((c & 0xFF) > 0x80 && (c & 0xFF) == ((c >> 8) & 0xFF) && (c & 0xFF) == ((c >> 16) & 0xFF));
		}
	}

	@Test
	public void startsWithFullCanvasOnLargeMemory() {
		// A 256 MB heap is enough for the full 1600 × 1200 canvas.
		ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
		start();
		assertEquals("ぴよペインター Ver.0.1", ShadowToast.getTextOfLatestToast());
		assertEquals(1600, cv.getCanvasWidth());
		assertEquals(1200, cv.getCanvasHeight());
	}

	@Test
	@Config(shadows = ShadowSlowSurfaceView.class)
	public void displayComposesAtZoomAndScrollAndThreadEnds() throws Exception {
		start();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		cv.surfaceCreated(cv.getHolder());
		cv.surfaceChanged(cv.getHolder(), 0, 400, 300);
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		// Exactly one new thread, the drawing thread, starts once the surface exists and has a
		// size.
		assertEquals(1, started.size());

		cv.m_imgLayer[1].setPixel(10, 10, 0xFFFF0000);
		// Blue goes into the temp buffer at (20, 10): row 10 of an 800-wide buffer starts at index
		// 8000.
		cv.m_bufTemp[10 * 800 + 20] = 0xFF0000FF;
		cv.m_lineRdr.copyTmpBufToTmpBmp();
		// Zoom 512 is 200%, since 256 is 100%, and scrolling to (−50, −40) puts canvas (0, 0) at
		// screen (50, 40).
		cv.setCanvasZoom(512);
		cv.scrollTo(-50, -40);
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		cv.doDraw(new Canvas(bmp));
		// Screen (49, 100) lies just left of the canvas and (100, 39) just above it, so both show
		// the 0xFF888888 background.
		assertEquals(0xFF888888, bmp.getPixel(49, 100));
		assertEquals(0xFF888888, bmp.getPixel(100, 39));
		// At twice the size, canvas (10, 10) covers screen x and y 70 to 71, and canvas (20, 10)
		// covers x 90 to 91.
		assertEquals(0xFFFF0000, bmp.getPixel(50 + 21, 40 + 21));
		assertEquals(0xFF0000FF, bmp.getPixel(50 + 41, 40 + 21));
		// Canvas (40, 40) holds no stroke, yet the composed pixel is opaque because the checker
		// lies under the layers.
		assertEquals(0xFF, bmp.getPixel(50 + 80, 40 + 80) >>> 24);

		// The surface goes while the thread is posting a frame: it ends before the bitmap goes.
		ShadowSlowSurfaceView.locking = new CountDownLatch(1);
		cv.doUpdate();
		// Waits up to 5 s for the drawing thread to enter lockCanvas, so the surface is destroyed
		// during the 200 ms lock.
		assertTrue(ShadowSlowSurfaceView.locking.await(5, TimeUnit.SECONDS));
		cv.surfaceDestroyed(cv.getHolder());
		assertFalse(started.iterator().next().isAlive());
	}

	@Test
	public void zoomButtonsStepAndToast() {
		start();
		View zoomCtrl = a.findViewById(R.id.zoomCtrl);
		// The zoom control's buttons use the platform ids zoomIn and zoomOut, looked up at run
		// time.
		zoomCtrl.findViewById(a.getResources().getIdentifier("zoomIn", "id", "android")).performClick();
		assertEquals(512, cv.getCanvasZoom());
		assertEquals("ズーム： 200%", ShadowToast.getTextOfLatestToast());
		// Scrolling far past the canvas checks that zooming out clamps the scroll again.
		cv.scrollTo(10000, 10000);
		zoomCtrl.findViewById(a.getResources().getIdentifier("zoomOut", "id", "android")).performClick();
		assertEquals(256, cv.getCanvasZoom());
		assertEquals("ズーム： 100%", ShadowToast.getTextOfLatestToast());
		// At 100% the clamped scroll lets the canvas's right edge, x 800, reach no further than
		// the middle of the view.
		assertEquals(800 - rl.getWidth() / 2, cv.getScrollX());
		assertEquals(600 - rl.getHeight() / 2, cv.getScrollY());
	}

	@Test
	public void moveModeDragsAndClamps() {
		start();
		assertTrue(rl.getWidth() > 0);
		// Dragging from (100, 100) to (60, 70) moves the finger by −40, −30, so the scroll grows
		// by 40, 30 and the content follows the finger.
		stroke(100, 100, 60, 70);
		assertEquals(40, cv.getScrollX());
		assertEquals(30, cv.getScrollY());
		// The x move of +50 takes the scroll from 40 to −10 within range, while the y move of
		// +4900 is clamped to minus half the view height.
		stroke(100, 100, 150, 5000);
		assertEquals(-10, cv.getScrollX());
		assertEquals(-(rl.getHeight() / 2), cv.getScrollY());
		// In draw mode the same drag draws instead of scrolling.
		drawMode();
		stroke(100, 100, 150, 150);
		assertEquals(-10, cv.getScrollX());
	}

	@Test
	public void twoFingersPinchZoom() {
		start();
		touch(MotionEvent.ACTION_DOWN, 50, 200);
		// The action's pointer index is 1, so the second finger goes down at (250, 200) while the
		// first stays at (50, 200).
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
		touch(MotionEvent.ACTION_MOVE, 0, 200, 440, 200);
		// Robolectric's detector only records the events; the test measures the pinch for it.
		ScaleGestureDetector detector = ReflectionHelpers.getField(a, "m_ScaleGestureDetector");
		ShadowScaleGestureDetector shadow = shadowOf(detector);
		assertEquals(2, shadow.getOnTouchEventMotionEvent().getPointerCount());
		// While two fingers are down, the move does not scroll the canvas.
		assertEquals(0, cv.getScrollX());
		shadow.setScaleFactor(2.2f);
		shadow.getListener().onScaleBegin(detector);
		shadow.getListener().onScale(detector);
		// 256 × 2.2 = 563.2 becomes 563, and 563 / 256 = 2.199 is shown as 219%.
		assertEquals(563, cv.getCanvasZoom());
		assertEquals("ズーム： 219%", ShadowToast.getTextOfLatestToast());
		shadow.setScaleFactor(0.5f);
		shadow.getListener().onScaleEnd(detector);
		// The end of the pinch scales the current zoom: 563 × 0.5 = 281.5 becomes 281.
		assertEquals(281, cv.getCanvasZoom());
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 440, 200);
		touch(MotionEvent.ACTION_UP, 0, 200);
		assertFalse(a.m_mouseMultiTouch);
	}

	@Test
	public void drawStrokeMergesIntoLayer() {
		start();
		drawMode();
		((SeekBar) a.findViewById(R.id.seekR)).setProgress(200);
		((SeekBar) a.findViewById(R.id.seekG)).setProgress(100);
		((SeekBar) a.findViewById(R.id.seekB)).setProgress(50);
		((SeekBar) a.findViewById(R.id.seekDepth)).setProgress(128);
		stroke(40, 50, 60, 50, 80, 50, 100, 50, 120, 50, 140, 50, 160, 50, 160, 50);
		for (int x = 50; x <= 130; x += 10) {
			int p = layerPixel(x, 50);
			assertEquals(0x80, p >>> 24);
			assertEquals(200, (p >> 16) & 0xFF, 2);
			assertEquals(100, (p >> 8) & 0xFF, 2);
			assertEquals(50, p & 0xFF, 2);
		}
		// Ten pixels off the line stays empty; the asserts elsewhere fit width = 10^(progress /
		// 50), so the default progress of 50 gives a width of 10.
		assertEquals(0, layerPixel(100, 60));
		// After the finger lifts, the stroke has been merged into the layer and the temp bitmap
		// and buffer are empty again.
		assertEquals(0, cv.m_imgTemp.getPixel(100, 50));
		for (int p : cv.m_bufTemp)
			assertEquals(0, p);
	}

	@Test
	public void eraserTakesAlphaWithItsOwnWidth() {
		start();
		drawMode();
		stroke(40, 50, 60, 50, 80, 50, 100, 50, 120, 50, 140, 50, 160, 50, 160, 50);
		// The default pen paints opaque black.
		assertEquals(0xFF000000, layerPixel(110, 50));
		((CheckBox) a.findViewById(R.id.chkEraser)).setChecked(true);
		// The eraser keeps its own width, 24 by the brush menu test, so a vertical stroke at x 100
		// clears x 110 but not x 120.
		stroke(100, 20, 100, 40, 100, 60, 100, 80);
		assertEquals(0, layerPixel(100, 50) >>> 24);
		assertEquals(0, layerPixel(110, 50) >>> 24);
		assertEquals(0xFF000000, layerPixel(120, 50));
	}

	@Test
	public void brushMenuShowsAndSetsPenOrEraser() {
		start();
		View menu = a.findViewById(R.id.llLeftMenu);
		click(R.id.btnMenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(R.id.btnMenu);
		assertEquals(View.GONE, menu.getVisibility());

		SeekBar width = a.findViewById(R.id.seekWidth), depth = a.findViewById(R.id.seekDepth);
		assertEquals(50, width.getProgress());
		width.setProgress(75);
		// Progress 75 gives 10^1.5 ≈ 31.6.
		assertEquals(31.6f, a.m_brs.width, 0.05f);
		depth.setProgress(90);
		assertEquals(90, a.m_brs.a);

		click(R.id.chkEraser);
		assertTrue(a.m_brs.emode);
		// Checking the eraser moves the bars to the eraser's own width of 24, progress
		// (int)(log10(24) × 50) = 69, and its depth of 255.
		assertEquals((int) (Math.log10(24) * 50), width.getProgress());
		assertEquals(255, depth.getProgress());
		width.setProgress(50);
		depth.setProgress(40);
		assertEquals(10f, a.m_brs.widthE, 0.001f);
		assertEquals(40, a.m_brs.aE);
		// While the eraser is on, the bars write widthE and aE and leave the pen's width and alpha
		// untouched.
		assertEquals(31.6f, a.m_brs.width, 0.05f);
		assertEquals(90, a.m_brs.a);

		click(R.id.chkEraser);
		// Unchecking restores the pen's bars; 31.6 converted back gives about 74.99, hence the
		// tolerance of 1.
		assertEquals(75, width.getProgress(), 1);
		assertEquals(90, depth.getProgress());
	}

	@Test
	public void clearEmptiesEveryLayer() {
		start();
		drawMode();
		stroke(40, 50, 60, 50, 80, 50, 100, 50);
		// A pixel set directly on layer 2, not the selected one, shows that clearing reaches every
		// layer.
		cv.m_imgLayer[2].setPixel(5, 5, 0xFF00FF00);
		click(R.id.btnClear);
		int[] px = new int[800 * 600];
		for (Bitmap layer : cv.m_imgLayer) {
			layer.getPixels(px, 0, 800, 0, 0, 800, 600);
			for (int p : px)
				assertEquals(0, p);
		}
	}

	@Test
	public void benchmarkDrawsRingsBothWaysAndRestoresMode() {
		start();
		// The mode is native before the click and must still be native afterwards.
		cv.m_lineRdr.m_nativeMode = true;
		click(R.id.btnBench);
		assertTrue(ShadowToast.getTextOfLatestToast().matches("処理時間\\(Java\\): \\d+ms, 処理時間\\(C\\+\\+\\): \\d+ms"));
		assertTrue(cv.m_lineRdr.m_nativeMode);
		// The pixels 80 below and 170 right of (300, 300) are black while (300, 300) itself stays
		// empty.
		assertEquals(0xFF000000, layerPixel(300, 380));
		assertEquals(0xFF000000, layerPixel(300 + 170, 300));
		assertEquals(0, layerPixel(300, 300));
	}

	@Test
	public void optionsMenuHasSettings() {
		start();
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		MenuItem item = menu.findItem(R.id.action_settings);
		assertEquals("設定", item.getTitle().toString());
		assertTrue(a.onOptionsItemSelected(item));
	}

	@Test
	public void rotationKeepsActivityAndDrawing() {
		start();
		drawMode();
		stroke(40, 50, 60, 50, 80, 50, 100, 50);
		cv.scrollTo(5000, 5000);
		Configuration c = new Configuration(a.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape swaps the screen's width and height in dp.
		int w = c.screenWidthDp;
		c.screenWidthDp = c.screenHeightDp;
		c.screenHeightDp = w;
		controller.configurationChange(c);
		// The controller keeps the same activity instance through the change, so the layers and
		// the drawing stay in place.
		assertSame(a, controller.get());
		assertEquals(0xFF000000, layerPixel(60, 50));
		// The scroll is clamped again for the new layout, to the same bounds as after zooming.
		assertEquals(800 - rl.getWidth() / 2, cv.getScrollX());
		assertEquals(600 - rl.getHeight() / 2, cv.getScrollY());
	}
}
