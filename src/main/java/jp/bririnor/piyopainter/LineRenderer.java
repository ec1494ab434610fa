/*
 * Renders brush strokes into two ARGB pixel arrays, each mirrored by a Bitmap of the same size: a
 * temporary layer that pen strokes build up, and a target image that eraser strokes act on
 * directly. drawLine reads the newest brush samples from the BrushStatus. In Java mode it places
 * dabs along a straight or spline path, stamping each with pSet into the temporary array or with
 * pReset into the target array, and grows m_updatedRect to cover them. In native mode it passes
 * the same parameters to jniDrawLine. Either way it uploads the dirty region to the matching
 * bitmap and adds it to m_updatedRectAll. bitbltBmpToBmp later copies or composites the temporary
 * layer onto the target over that cumulative area, so setTemporaryBuffer, setTargetBuffer and
 * setBrush must all be called before drawing.
 */
package jp.bririnor.piyopainter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * Line Renderer class<br>
 * 
 * 線画用レンダラークラス<br>
 * 
 * 
 */
public class LineRenderer {
	/**
	 * Flag of native mode.<br>
	 * 
	 * ネイティブモードフラグ<br>
	 * 
	 */
	public boolean m_nativeMode = false;

	/**
	 * width of canvas.<br>
	 * 
	 * キャンバスの幅<br>
	 * 
	 */
	private int m_cvsWidth = 0;
	/**
	 * height of canvas.<br>
	 * 
	 * キャンバスの高さ<br>
	 * 
	 */
	private int m_cvsHeight = 0;
	/**
	 * Canvas buffer(target Image).<br>
	 * 
	 * キャンバスのバッファ(書き込み先イメージ)<br>
	 * 
	 */
	private int[] m_buffer_array;
	/**
	 * Canvas buffer (temporary Image).<br>
	 * 
	 * キャンバスのバッファ(一時イメージ)<br>
	 * 
	 */
	private int[] m_tmpBuffer_array;
	/**
	 * Area of updated rectangle which is drawn by a single drawing.(not
	 * cumulative)<br>
	 * 
	 * 更新した領域(一回のdrawLineの更新領域)<br>
	 * 
	 */
	private Rect m_updatedRect = new Rect();
	/**
	 * Area of cumulative updated rectangle.(cumulative)
	 * 
	 * 更新した領域(cumulative)<br>
	 * 
	 */
	private Rect m_updatedRectAll = new Rect();
	/**
	 * Work rectangle for a single dab.<br>
	 * 
	 * 作業用の矩形<br>
	 * 
	 */
	Rect rectmp = new Rect();
	/**
	 * Canvas bitmap (target image).<br>
	 * 
	 * キャンバスの画像 (書き込み先イメージ)<br>
	 * 
	 */
	private Bitmap m_image;
	/**
	 * Canvas (target image).<br>
	 * 
	 * キャンバス (書き込み先イメージ)<br>
	 * 
	 */
	private Canvas m_imageCanvas;
	/**
	 * Canvas bitmap (temporary image).<br>
	 * 
	 * キャンバスの画像 (一時イメージ)<br>
	 * 
	 */
	private Bitmap m_tmpImage;
	/**
	 * Canvas (temporary image).<br>
	 * 
	 * キャンバス (一時イメージ)<br>
	 * 
	 */
	private Canvas m_tmpCanvas;
	/**
	 * Paint object used when merging the temporary image.<br>
	 * 
	 * ペイントオブジェクト (一時イメージのマージ用)<br>
	 * 
	 */
	private Paint m_paint;
	/**
	 * Brush status.<br>
	 * 
	 * ブラシ状態<br>
	 * 
	 */
	private BrushStatus m_brush;
	/**
	 * Constant used to copy image content. Used in bitbltBmpToBmp method.<br>
	 * 
	 * イメージ内容のコピー用定数。bitbltBmpToBmpメソッドで使用<br>
	 * 
	 */
	final static int BITBLT_OPERATION_COPY = 0;
	/**
	 * Constant used to merge image content. Used in bitbltBmpToBmp method.<br>
	 * 
	 * イメージ内容のマージ用定数。bitbltBmpToBmpメソッドで使用<br>
	 * 
	 */
	final static int BITBLT_OPERATION_MERGE = 1;
	/**
	 * Constant used to erase image content.<br>
	 * 
	 * イメージ内容の消去用定数<br>
	 * 
	 */
	final static int BITBLT_OPERATION_ERASE = 2;
	/**
	 * Operation for bitbltBmpToBmp method.<br>
	 * 
	 * bitbltBmpToBmpで使用する操作<br>
	 * 
	 */
	private int m_bltOperation = BITBLT_OPERATION_MERGE;

	/**
	 * Constructor with image parameter <br>
	 * 
	 * イメージを引数にとるコンストラクタ<br>
	 * 
	 */
	public LineRenderer(Bitmap tmpImage, int[] tmpBuffer) {
		// Only the temporary layer is bound here, and it fixes the canvas size, so setTargetBuffer
		// and setBrush must still be called before drawLine or bitbltBmpToBmp touch the target
		// fields or the brush.
		setTemporaryBuffer(tmpImage, tmpBuffer);
	}

	/**
	 * Constructor with buffer parameters<br>
	 * 
	 * バッファを引数にとるコンストラクタ<br>
	 * 
	 */
	public LineRenderer(Bitmap tmpImage, int[] tmpBuffer,
			Bitmap image, int[] buffer) {
		// The temporary buffer goes first because it alone sets m_cvsWidth and m_cvsHeight; the
		// target image and array are then indexed with that width as row stride, so they must be
		// at least as large.
		setTemporaryBuffer(tmpImage, tmpBuffer);
		setTargetBuffer(image, buffer);
	}

	/**
	 * Return updated area.<br>
	 * 
	 * 更新された範囲を返す<br>
	 * 
	 */
	public Rect getUpdatedRect() {
		// Returns the field itself, not a copy. Java-mode drawLine seeds the start area only while
		// this rect is empty and never empties it, so the rect keeps growing across calls until a
		// caller empties the returned object.
		return m_updatedRect;
	}

	/**
	 * Return the bitblt operation.<br>
	 * Used in bitbltBmpToBmp method.<br>
	 * 
	 * 現在のビットブロック転送操作を返す<br>
	 * bitbltBmpToBmpメソッドで使用<br>
	 * 
	 */
	public int getBltOperation() {
		// Holds BITBLT_OPERATION_COPY or BITBLT_OPERATION_MERGE in practice; bitbltBmpToBmp has no
		// case for BITBLT_OPERATION_ERASE or any other value, so those make it do nothing.
		return m_bltOperation;
	}

	/**
	 * Set the bitblt operation.<br>
	 * Used in bitbltBmpToBmp method.<br>
	 * 
	 * ビットブロック転送操作を設定<br>
	 * bitbltBmpToBmpメソッドで使用<br>
	 * 
	 */
	public void setBltOperation(int bltOperation) {
		// No range check is made; any int is stored, and unmatched values turn bitbltBmpToBmp into
		// a no-op.
		m_bltOperation = bltOperation;
	}

	/**
	 * Return the brush status.<br>
	 * 
	 * ブラシ状態を返す<br>
	 * 
	 */
	public BrushStatus getBrush() {
		// pSet and pReset write b1xE and b1yE back into this object, so the returned brush also
		// carries the position of the last dab drawn.
		return m_brush;
	}

	/**
	 * Set the brush status.<br>
	 * 
	 * ブラシ状態を設定<br>
	 * 
	 */
	public void setBrush(BrushStatus brush) {
		// drawLine dereferences the brush without a null check, so a brush must be set before the
		// first drawLine; only pSet guards against null.
		this.m_brush = brush;
	}

	/**
	 * Set buffer for temporary operations. Constructor of LineRenderer class
	 * calls this method.<br>
	 * 
	 * 一時操作用のバッファをセット、LineRendererクラスのコンストラクタで呼ばれる<br>
	 * 
	 */
	public void setTemporaryBuffer(Bitmap tmpImage, int[] tmpBuffer) {
		// Every buffer index in the class is computed as y * m_cvsWidth + x, so both pixel arrays
		// must hold at least width * height ints laid out row by row.
		m_cvsWidth = tmpImage.getWidth();
		m_cvsHeight = tmpImage.getHeight();
		m_tmpImage = tmpImage;
		m_tmpBuffer_array = tmpBuffer;
		// This Canvas is used only by the merge operation, to clear the temporary bitmap after
		// compositing.
		m_tmpCanvas = new Canvas(m_tmpImage);
	}

	/**
	 * Set the target buffer.<br>
	 * 
	 * 書き込み先のバッファをセット<br>
	 * 
	 */
	public void setTargetBuffer(Bitmap image, int[] buffer) {
		m_image = image;
		m_buffer_array = buffer;
		// drawBitmap in the merge operation draws through this Canvas; the Android Canvas(Bitmap)
		// constructor requires a mutable bitmap.
		m_imageCanvas = new Canvas(m_image);
	}

	/**
	 * Set data of the buffer to the bitmap.<br>
	 * 
	 * バッファのデータを画像にセット<br>
	 * 
	 */
	public void copyBufToBmp() {
		// Uploads the whole array with offset 0 and stride m_cvsWidth, so array row y maps to
		// bitmap row y.
		m_image.setPixels(m_buffer_array, 0, m_cvsWidth, 0, 0, m_cvsWidth,
				m_cvsHeight);
	}

	/**
	 * Set data of the bitmap to the buffer.<br>
	 * 
	 * 画像のデータをバッファにセット<br>
	 * 
	 */
	public void copyBmpToBuf() {
		// The reverse of copyBufToBmp; it overwrites the whole target array with the bitmap's
		// current pixels.
		m_image.getPixels(m_buffer_array, 0, m_cvsWidth, 0, 0, m_cvsWidth,
				m_cvsHeight);
	}

	/**
	 * Set data of the temporary buffer to the temporary bitmap.<br>
	 * 
	 * 一時バッファのデータを画像にセット<br>
	 * 
	 */
	public void copyTmpBufToTmpBmp() {
		// Uploads the whole temporary array, whereas drawLine uploads only the dirty rectangle.
		m_tmpImage.setPixels(m_tmpBuffer_array, 0, m_cvsWidth, 0, 0,
				m_cvsWidth, m_cvsHeight);
	}

	/**
	 * Bitblt result of temporary image to target image according to the
	 * bitblt operation.<br>
	 * 
	 * 一時イメージから書き込み先イメージにビットブロック転送<br>
	 * 
	 */
	public void bitbltBmpToBmp() {
		// bitblt range
		int rx = m_updatedRectAll.left, ry = m_updatedRectAll.top;
		// Uses the cumulative rect, so one transfer covers every drawLine since the last merge,
		// not just the latest segment.
		int rw = m_updatedRectAll.width(), rh = m_updatedRectAll.height();
		// if out of bitblt range(case of updateRect is zero)
		if (rw <= 0 || rh <= 0) {
			// An empty cumulative rect means nothing was drawn, so nothing is transferred; in this
			// case the rect and the temporary layer are also left as they are.
			return;
		}

		// ERASE and unknown values match no case and fall through with no effect.
		switch (m_bltOperation) {
		case BITBLT_OPERATION_COPY:
			// Copies one row at a time because the rect is a sub-window of a row-major array. For
			// example, with width 100 and a rect at left 10, top 20, width 5, the first row copies
			// 5 ints from index 2010. Temporary pixels replace the target pixels, alpha included,
			// with no blending.
			for (int y = 0; y < rh; y++) {
				System.arraycopy(m_tmpBuffer_array, (ry + y)
						* m_cvsWidth + rx, m_buffer_array, (ry + y) * m_cvsWidth + rx, rw);
			}
			// Uploads the whole target array, not only the rect. COPY leaves m_updatedRectAll and
			// the temporary layer untouched, so a later transfer covers the same area again.
			copyBufToBmp();
			break;

		// MERGE works on the bitmaps rather than the arrays, so it depends on drawLine having
		// already pushed pen pixels into m_tmpImage.
		case BITBLT_OPERATION_MERGE:
			// The cumulative rect serves as both source and destination, so the layer is drawn
			// over the target in place with no scaling, using m_paint for compositing.
			m_imageCanvas.drawBitmap(m_tmpImage, m_updatedRectAll,
					m_updatedRectAll, m_paint);
			// Clears the temporary bitmap; the next line clears its array, so both copies of the
			// layer are empty together.
			m_tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			clearTemporaryBuffer();
			// The merged result now exists only in the target bitmap. Reading it back keeps
			// m_buffer_array in step, which pReset and native erasing need because they edit the
			// array.
			copyBmpToBuf();
			// Emptying the cumulative rect limits the next merge to strokes drawn after this one.
			m_updatedRectAll.setEmpty();
			break;

		}

	}

	/**
	 * Clear temporary buffer.<br>
	 * 
	 * 一時バッファのクリア処理<br>
	 * 
	 */
	public void clearTemporaryBuffer() {
		// fill with 0x00000000
		Arrays.fill(m_tmpBuffer_array, 0);
	}

	/**
	 * Draw drawing point based on brush paramters.<br>
	 * 
	 * ブラシのパラメータを基に描画<br>
	 * 
	 */
	public void drawLine() {
		// native drawing
		if (m_nativeMode) {
			// In native mode the eraser flag picks the parameter set: widthE, aE, p2wE and p2aE
			// for erasing, width, a, p2w and p2a for the pen.
			final boolean emode = m_brush.emode;
			// Bit 0x20 of shape marks overwrite mode, in which alpha comes from aOW for both the
			// pen and the eraser.
			final boolean owmode = (m_brush.shape & 0x20) == 0x20;
			if (emode) {
				final float penw = m_brush.widthE;
				final int pena = owmode?m_brush.aOW:m_brush.aE;
				final int pen2w = m_brush.p2wE;
				final int pen2a = m_brush.p2aE;
				
				// The eraser call receives the target array, so erasing changes the final image
				// directly rather than the temporary layer. The bounds read from m_updatedRect
				// afterwards are taken as the area to upload.
				jniDrawLine(
						m_buffer_array, m_cvsWidth, m_cvsHeight,
				        m_updatedRect,
				        m_brush.x,
				        m_brush.y,
				        m_brush.pressure,
				        m_brush.shape,
				        m_brush.type,
				        m_brush.quality,
				        m_brush.emode,
				        pen2w,
				        pen2a,
				        penw,
				        pena,
				        m_brush.r,
				        m_brush.g,
				        m_brush.b
		        );

				// The setPixels offset l + t * width points at the rect's top-left pixel inside
				// the full-size array. For example, l 3 and t 2 on a 100-wide canvas give offset
				// 203, and stride m_cvsWidth keeps the rows aligned.
				final int l=m_updatedRect.left;
				final int t=m_updatedRect.top;
				final int w=m_updatedRect.width();
				final int h=m_updatedRect.height();
	        	// An empty region uploads nothing. Inside this branch emode is true, so the target
	        	// bitmap receives the target array.
	        	if(w>0&&h>0)
			        if(emode)
			        	m_image.setPixels(m_buffer_array, l+(t*m_cvsWidth), m_cvsWidth,l,t,w,h);
			        else
			        	m_tmpImage.setPixels(m_tmpBuffer_array, l+(t*m_cvsWidth), m_cvsWidth,l,t,w,h);
			} else {
				// Pen parameters; with the overwrite bit set, alpha comes from aOW instead of a.
				final float penw = m_brush.width;
				final int pena = owmode?m_brush.aOW:m_brush.a;
				final int pen2w = m_brush.p2w;
				final int pen2a = m_brush.p2a;

				// Pen strokes go into the temporary array, to be combined with the target later by
				// bitbltBmpToBmp.
				jniDrawLine(
						m_tmpBuffer_array, m_cvsWidth, m_cvsHeight,
				        m_updatedRect,
				        m_brush.x,
				        m_brush.y,
				        m_brush.pressure,
				        m_brush.shape,
				        m_brush.type,
				        m_brush.quality,
				        m_brush.emode,
				        pen2w, pen2a,
				        penw,
				        pena,
				        m_brush.r,
				        m_brush.g,
				        m_brush.b
				);
				
				final int l = m_updatedRect.left;
				final int t = m_updatedRect.top;
				final int w = m_updatedRect.width();
				final int h = m_updatedRect.height();
				// Here emode is false, so the dirty region of the temporary array is pushed to the
				// temporary bitmap that the merge draws from.
				if(w>0&&h>0)
					if(emode)
						m_image.setPixels(
								m_buffer_array,
								l + (t * m_cvsWidth),
								m_cvsWidth, l, t,
								w, h);
					else
						m_tmpImage.setPixels(
								m_tmpBuffer_array,
								l + (t * m_cvsWidth),
								m_cvsWidth, l, t,
								w, h);
			}
		}
		// java drawing method
		else {

			// segment between current position to previous position
			float oldX = m_brush.x[1];
			// Index 0 of the brush arrays is the newest sample and index 1 the one before it;
			// index 2 is used only for the spline test below.
			float oldY = m_brush.y[1];
			float newX = m_brush.x[0];
			float newY = m_brush.y[0];

			// if updatedArea is not already used, starting area re-setting
			if (m_updatedRect.isEmpty()) {
				// update area within this line, left&right
				if (oldX < newX) {
					// The start area is the pixel box of the segment's two ends, with the right
					// edge exclusive, hence + 1. For example, oldX 10.7 and newX 4.2 give left 4
					// and right 11. The int cast truncates toward zero, so -0.5 becomes 0.
					m_updatedRect.left = (int) (oldX);
					m_updatedRect.right = (int) (newX + 1);
				} else {
					m_updatedRect.left = (int) (newX);
					m_updatedRect.right = (int) (oldX + 1);
				}
				// update area within this line, top&bottom
				if (oldY < newY) {
					// Same ordering for the vertical span. The dab loops below widen this box by
					// each dab's width.
					m_updatedRect.top = (int) (oldY);
					m_updatedRect.bottom = (int) (newY + 1);
				} else {
					m_updatedRect.top = (int) (newY);
					m_updatedRect.bottom = (int) (oldY + 1);
				}
			}

			// get brush parameter
			boolean emode = m_brush.emode;
			// The overwrite bit is read here once and reused for every dab's alpha choice.
			boolean owmode = (m_brush.shape & 0x20) == 0x20;

			// size of moving this time
			float dx, dy;
			float dxa, dya;
			// Signed deltas drive the straight-line interpolation; their absolute values set the
			// number of steps.
			dx = newX - oldX;
			dy = newY - oldY;
			dxa = Math.abs(dx);
			dya = Math.abs(dy);
			// A repeated point still draws one dab, so a tap without movement leaves a mark; it
			// uses the newest pressure only.
			if (dxa == 0 && dya == 0) { // no moving
				float pressure = m_brush.pressure[0];
				float wtmp = 0;
				int atmp = 0;
				if (emode) {
					// When p2wE is nonzero, width scales with pressure: widthE 10 at pressure 0.5
					// gives 5. Alpha scales the same way when p2aE is nonzero and is truncated to
					// int, so aE 200 at pressure 0.3 gives 60.
					wtmp = ((m_brush.p2wE != 0) ? (m_brush.widthE * pressure)
							: m_brush.widthE);
					atmp = ((owmode) ? ((m_brush.p2aE != 0) ? (int) (m_brush.aOW * pressure)
							: m_brush.aOW)
							: ((m_brush.p2aE != 0) ? (int) (m_brush.aE * pressure)
									: m_brush.aE));
					// Eraser dabs remove alpha from the target array; pen dabs on the next branch
					// add to the temporary array.
					pReset(newX, newY, atmp, wtmp);
				} else {
					wtmp = ((m_brush.p2w != 0) ? (m_brush.width * pressure)
							: m_brush.width);
					atmp = ((owmode) ? ((m_brush.p2a != 0) ? (int) (m_brush.aOW * pressure)
							: m_brush.aOW)
							: ((m_brush.p2a != 0) ? (int) (m_brush.a * pressure)
									: m_brush.a));
					pSet(newX, newY, atmp, wtmp);
				}
				// The dirty box grows by wtmp on each side, twice the w / 2 radius that pSet and
				// pReset use, plus one for the exclusive edge. For example, newX 50 and wtmp 6
				// give 44 to 57.
				int ix1 = (int) (newX - wtmp);
				int ix2 = (int) (newX + wtmp + 1);
				int iy1 = (int) (newY - wtmp);
				int iy2 = (int) (newY + wtmp + 1);
				if (ix1 < m_updatedRect.left)
					m_updatedRect.left = ix1;
				if (ix2 > m_updatedRect.right)
					m_updatedRect.right = ix2;
				if (iy1 < m_updatedRect.top)
					m_updatedRect.top = iy1;
				if (iy2 > m_updatedRect.bottom)
					m_updatedRect.bottom = iy2;
			} else { // moving situation

				// divide moving segment
				float divcnt = dxa + dya;

				// base width (to calculate divcnt)
				float minp = Math.min(m_brush.pressure[1], m_brush.pressure[0]);
				// The step count, starting from the Manhattan length dxa + dya, is scaled by the
				// width at the lighter-pressure end, so the spacing suits the thinnest part of the
				// segment.
				float minw;
				if (emode)
					minw = ((m_brush.p2wE != 0) ? (m_brush.widthE * minp)
							: m_brush.widthE);
				else
					minw = ((m_brush.p2w != 0) ? (m_brush.width * minp)
							: m_brush.width);

				// renewal divcnt
				if (minw <= 1.0) { // thin lines are divided more finely
					// Widths up to 1 get three steps per pixel of movement. For example, a move of
					// (4, 3) gives 7, then 21, and the loop draws 22 dabs.
					divcnt *= 3;
				} else if (minw <= 2.0) {
					divcnt *= 2;
				} else if (minw <= 8.0) {
					// nothing
				} else if (minw <= 12.0 && emode) { // less dividing eraser
					// Only eraser widths above 8 and up to 12 are halved; pen widths in that
					// range, and SHAPE_RECT pens of any wider width, fall through or keep the
					// count.
					divcnt /= 2;
				} else if (m_brush.shape != BrushStatus.SHAPE_RECT) {
					// Overwrite pens are thinned out only above width 24, halved up to 32 and
					// divided by 3 beyond that.
					if ((m_brush.shape & 0x20) == 0x20) { // overwrite pen
						if (minw > 32)
							divcnt /= 3;
						else if (minw > 24)
							divcnt /= 2;
					} else if (m_brush.shape == BrushStatus.SHAPE_CIRCLE && emode) { // shape 16 eraser
						// This branch is reached only with minw above 12, so floor(minw / 12) is
						// at least 1 and never divides by zero. For example, divcnt 40 with minw
						// 30 gives 40 / 2 = 20.
						divcnt = (float) Math.ceil(divcnt
								/ Math.floor(minw / 12f));
					} else { // other shapes
						// Here minw is above 8, so the divisor floor(minw / 6) is at least 1. For
						// example, divcnt 30 with minw 20 gives ceil(30 / 3) = 10.
						divcnt = (float) Math.ceil(divcnt
								/ Math.floor(minw / 6f));
					}
				}

				// spline curve in the case of nonlinear curve
				if ((m_brush.x[1] != m_brush.x[2] || m_brush.y[1] != m_brush.y[2])
						&& (((m_brush.x[1] - m_brush.x[2])
								* (m_brush.x[0] - m_brush.x[1]) + (m_brush.y[1] - m_brush.y[2])
								* (m_brush.y[0] - m_brush.y[1])) > 0)
						&& ((m_brush.shape & 0x20) != 0x20)) {

					// spline curve drawing
					splineXbuf[0] = m_brush.x[2];
					// The spline is used only when the previous segment has length, the turn from
					// it into the current segment is under 90 degrees (positive dot product), and
					// the brush is not in overwrite mode. For example, (0,0), (10,0), (20,5) gives
					// a dot product of 100, so it curves; a reversal draws straight. The buffers
					// hold the three points oldest first.
					splineYbuf[0] = m_brush.y[2];
					splineXbuf[1] = m_brush.x[1];
					splineXbuf[2] = m_brush.x[0];
					splineYbuf[1] = m_brush.y[1];
					splineYbuf[2] = m_brush.y[0];

					// Both splines take the same three-point input; each dab position then comes
					// from calc2 with first argument 1 and the step fraction inc, which runs from
					// 0 to 1.
					splineX.init(splineXbuf, 3);
					splineY.init(splineYbuf, 3);
					// The loop runs to divcnt inclusive, drawing divcnt + 1 dabs that include both
					// ends. A fractional divcnt such as 3.5 stops at i = 3, inc 0.857, so the
					// final dab falls short of the newest point.
					for (int i = 0; i <= divcnt; i++) {
						float inc = i / divcnt;
						float x = splineX.calc2(1, inc);
						float y = splineY.calc2(1, inc);
						// Pressure moves linearly from the previous sample to the newest one,
						// matching the step position.
						float pressure = m_brush.pressure[1]
								+ (m_brush.pressure[0] - m_brush.pressure[1])
								* i / divcnt;
						float wtmp = 0;
						int atmp = 0;
						if (emode) {
							wtmp = ((m_brush.p2wE != 0) ? (m_brush.widthE * pressure)
									: m_brush.widthE);
							atmp = ((owmode) ? ((m_brush.p2aE != 0) ? (int) (m_brush.aOW * pressure)
									: m_brush.aOW)
									: ((m_brush.p2aE != 0) ? (int) (m_brush.aE * pressure)
											: m_brush.aE));
							pReset(x, y, atmp, wtmp);
						} else {
							wtmp = ((m_brush.p2w != 0) ? (m_brush.width * pressure)
									: m_brush.width);
							atmp = ((owmode) ? ((m_brush.p2a != 0) ? (int) (m_brush.aOW * pressure)
									: m_brush.aOW)
									: ((m_brush.p2a != 0) ? (int) (m_brush.a * pressure)
											: m_brush.a));
							pSet(x, y, atmp, wtmp);
						}
						int ix1 = (int) (x - wtmp);
						int ix2 = (int) (x + wtmp + 1);
						int iy1 = (int) (y - wtmp);
						int iy2 = (int) (y + wtmp + 1);
						if (ix1 < m_updatedRect.left)
							m_updatedRect.left = ix1;
						if (ix2 > m_updatedRect.right)
							m_updatedRect.right = ix2;
						if (iy1 < m_updatedRect.top)
							m_updatedRect.top = iy1;
						if (iy2 > m_updatedRect.bottom)
							m_updatedRect.bottom = iy2;
					}
				} else { // line-drawing
					// Used for sharp turns, zero-length previous segments and overwrite pens;
					// positions are plain linear interpolation from the previous point.
					for (int i = 0; i <= divcnt; i++) {
						float inc = i / divcnt;
						float x = oldX + inc * dx;
						float y = oldY + inc * dy;
						float pressure = m_brush.pressure[1]
								+ (m_brush.pressure[0] - m_brush.pressure[1])
								* i / divcnt;
						float wtmp = 0;
						int atmp = 0;
						if (emode) {
							wtmp = ((m_brush.p2wE != 0) ? (m_brush.widthE * pressure)
									: m_brush.widthE);
							atmp = ((owmode) ? ((m_brush.p2aE != 0) ? (int) (m_brush.aOW * pressure)
									: m_brush.aOW)
									: ((m_brush.p2aE != 0) ? (int) (m_brush.aE * pressure)
											: m_brush.aE));
							pReset(x, y, atmp, wtmp);
						} else {
							wtmp = ((m_brush.p2w != 0) ? (m_brush.width * pressure)
									: m_brush.width);
							atmp = ((owmode) ? ((m_brush.p2a != 0) ? (int) (m_brush.aOW * pressure)
									: m_brush.aOW)
									: ((m_brush.p2a != 0) ? (int) (m_brush.a * pressure)
											: m_brush.a));
							pSet(x, y, atmp, wtmp);
						}
						int ix1 = (int) (x - wtmp);
						int ix2 = (int) (x + wtmp + 1);
						int iy1 = (int) (y - wtmp);
						int iy2 = (int) (y + wtmp + 1);
						if (ix1 < m_updatedRect.left)
							m_updatedRect.left = ix1;
						if (ix2 > m_updatedRect.right)
							m_updatedRect.right = ix2;
						if (iy1 < m_updatedRect.top)
							m_updatedRect.top = iy1;
						if (iy2 > m_updatedRect.bottom)
							m_updatedRect.bottom = iy2;
					}
				}
			}
			// within area of canvas
			if (m_updatedRect.left < 0)
				m_updatedRect.left = 0;
			// Clamping each edge to 0 and then to the canvas size keeps the setPixels region
			// inside the bitmap, which Android requires.
			if (m_updatedRect.top < 0)
				m_updatedRect.top = 0;
			if (m_updatedRect.right < 0)
				m_updatedRect.right = 0;
			if (m_updatedRect.bottom < 0)
				m_updatedRect.bottom = 0;
			// A stroke lying entirely off one side collapses to zero width or height here, and the
			// w > 0 && h > 0 test below then skips the upload.
			if (m_updatedRect.left > m_cvsWidth)
				m_updatedRect.left = m_cvsWidth;
			if (m_updatedRect.top > m_cvsHeight)
				m_updatedRect.top = m_cvsHeight;
			if (m_updatedRect.right > m_cvsWidth)
				m_updatedRect.right = m_cvsWidth;
			if (m_updatedRect.bottom > m_cvsHeight)
				m_updatedRect.bottom = m_cvsHeight;
			
			final int l=m_updatedRect.left;
			final int t=m_updatedRect.top;
			final int w=m_updatedRect.width();
			final int h=m_updatedRect.height();
        	// The Java eraser edits m_buffer_array, so its region goes to the target bitmap, while
        	// pen dabs live in the temporary array. Before returning, the region is also unioned
        	// into the cumulative rect; Rect.union ignores an empty rect.
        	if(w>0&&h>0)
		        if(emode)
		        	m_image.setPixels(m_buffer_array, l+(t*m_cvsWidth), m_cvsWidth,l,t,w,h);
		        else
		        	m_tmpImage.setPixels(m_tmpBuffer_array, l+(t*m_cvsWidth), m_cvsWidth,l,t,w,h);
		}

		// change cumulative area
		m_updatedRectAll.union(m_updatedRect);
	}
	
	/**
	 * Stamp a single brush dab onto the temporary buffer.<br>
	 * 
	 * 一時バッファにブラシを一点描画<br>
	 * 
	 */
	private void pSet(float dstx, float dsty, int a, float w) {
		// Stamps one dab centred at (dstx, dsty) into the temporary array in the brush colour.
		// Coverage comes from sampling quality by quality points per pixel; each point inside the
		// shape adds qinc, so full coverage is about 256, and the pixel alpha target is a *
		// coverage / 256. Without overwrite a pixel's alpha only rises to that target, so
		// overlapping dabs within a stroke do not build up. With overwrite, alpha adds up and
		// saturates at 255.
		int qtmp, qinc;
		int sx, sy, ex, ey, x, y;
		float penr, penr2;
		float tgtcx, tgtcy;
		int i, j, sxt, syt, ba, dsti;
		int dba;
		float dx, dy;
		float qshift;
		float tgtx, tgty, elr2, taf;
		int ta;
		float mdx, pdx, mdy, pdy;

		// Zero width draws nothing; a negative width passes this check but is stopped by the w <=
		// 0 test further down.
		if (m_brush == null || w == 0)
			return;
		
		int shape = m_brush.shape;
		int quality = m_brush.quality;		
		boolean overwrite = (shape & 0x20) == 0x20;

		// 通常筆上書き時で座標が変化しない時は何もしない
		if (overwrite) {
			// Overwrite dabs add alpha, so a second dab on the same truncated pixel would darken
			// it; the last position is stored in the brush and shared with pReset.
			if (m_brush.b1xE == (int) dstx && m_brush.b1yE == (int) dsty) {
				return;
			}
			m_brush.b1xE = (int) dstx;
			m_brush.b1yE = (int) dsty;
		}

		// 描画品質自動選択
		if (quality == BrushStatus.QUALITY_AUTO) {
			// Auto quality is chosen from width and shape. For example, an overwrite brush of
			// width 10 gets MIDDLE and a plain rect of width 30 also gets MIDDLE. quality is used
			// below as the per-axis sample count.
			if ((shape & 0x20) == 0x20) {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 16) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_LOW;
				}
			} else if (shape == BrushStatus.SHAPE_RECT) {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_MIDDLE;
				}
			} else if (shape == BrushStatus.SHAPE_CIRCLE_ALPHA) {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_LOW;
				}
			} else {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_MIDDLE;
				}
			}
		}

		// qtmp keeps the selected quality so the PIXEL checks below still work after quality is
		// clamped to at least 1.
		qtmp = quality;
		// PIXEL quality snaps the centre and width to integers with a minimum width of 1, and odd
		// widths shift the centre by half a pixel to cover whole pixels. For example, dstx 10.7
		// and w 3.4 become 10 and 3, and the centre becomes 10.5, giving sx 9.
		if (qtmp == BrushStatus.QUALITY_PIXEL) {
			dstx = (int) dstx;
			dsty = (int) dsty;
			w = (int) w;
			if (w < 1)
				w = 1;
			if ((w % 2) == 1) {
				dstx += 0.5;
				dsty += 0.5;
			}
		}

		if (w <= 0)
			return;
		// A quality below 1 would divide by zero in qshift and qinc, so it is raised to 1.
		if (quality < 1)
			quality = 1;
		penr = w / 2;
		penr2 = penr * penr;

		// The box start is truncated, not floored, so starts between -1 and 0 become 0; truly
		// negative starts are clamped further down.
		sx = (int) (dstx - penr);
		sy = (int) (dsty - penr);
		sxt = sx;
		syt = sy;
		// The end is exclusive: dstx 20 and w 5 give penr 2.5, sx 17 and ex 17 + ceil(6) = 23,
		// covering columns 17 to 22.
		ex = sx + (int) (Math.ceil(1 + w));
		ey = sy + (int) (Math.ceil(1 + w));
		// Samples sit at i / quality - qshift from each pixel's integer coordinate, symmetric
		// around it. With quality 2 the offsets are -0.25 and +0.25.
		qshift = 0.5f / quality;

		// The centre is measured from the unclamped start sxt, and the loops also offset by sxt,
		// so clamping sx below does not move the shape.
		tgtcx = dstx - sx;
		tgtcy = dsty - sy;
		// Integer division makes full coverage slightly under 256 for some qualities: quality 4
		// gives 16 per sample and 256 in total, but quality 3 gives 28 and 252.
		qinc = 256 / (quality * quality);

		if (qtmp == BrushStatus.QUALITY_PIXEL) {
			// Shape values below 16, with no bits above the low four, get a box exactly w pixels
			// wide in PIXEL mode; other shapes get one extra column and row.
			if ((shape & 0xfffffff0) == 0) {
				ex = (int) (sx + w);
				ey = (int) (sy + w);
			} else {
				ex++;
				ey++;
			}
		} else {
			// Sub-pixel dabs still get a 2 by 2 box so that a dab straddling a pixel border can
			// reach both sides.
			if (w < 1) {
				ex = sx + 2;
				ey = sy + 2;
			}
		}

		// The box is clamped to the canvas before any array access; the later index arithmetic
		// relies on this.
		if (sx < 0)
			sx = 0;
		if (sy < 0)
			sy = 0;
		if (ex > m_cvsWidth)
			ex = m_cvsWidth;
		if (ey > m_cvsHeight)
			ey = m_cvsHeight;

		// A dab lying wholly off the canvas leaves an empty box and returns here.
		if (ex - sx < 1)
			return;
		if (ey - sy < 1)
			return;

		dba = 0;
		rectmp.set(sx, sy, ex + 1, sy + 1);
		// The one-pixel PIXEL case writes only the top-left pixel of the box, and only raises its
		// alpha to a, even in overwrite mode.
		if (qtmp == BrushStatus.QUALITY_PIXEL && w <= 1) {
			dsti = m_cvsWidth * sy + sx;
			ba = a;
			// The unsigned shift gives alpha as 0 to 255; a signed shift would yield negatives for
			// alpha of 128 or more, because those ARGB ints are negative.
			if (m_tmpBuffer_array[dsti] >>> 24 < ba)
				m_tmpBuffer_array[dsti] = (ba << 24)
						| (m_brush.r << 16)
						| (m_brush.g << 8)
						| (m_brush.b);
		} else if ((shape & 0x1f) == BrushStatus.SHAPE_RECT && w > 1) { // 普通筆
			// Masking with 0x1f drops the overwrite bit, so overwrite and plain rect brushes share
			// this branch; a sample counts when it lies inside the axis-aligned square of
			// half-side penr.
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					dba = m_tmpBuffer_array[dsti] >>> 24;
					// Overwrite processes any pixel not yet opaque, because it can keep adding
					// alpha; the plain path below skips pixels already at or above a, which the
					// max rule could not raise.
					if (overwrite) {
						if (dba < 255) {
							ta = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									if (-penr < tgtx - tgtcx
											&& tgtx - tgtcx < penr
											&& -penr < tgty - tgtcy
											&& tgty - tgtcy < penr) {
										ta += qinc;
									}
								}
							}
							// For example, a 200 with half coverage (ta 128) gives ba 100.
							ba = (a * ta) >>> 8;
							if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								// Alpha is added and saturates at 255: dba 180 plus ba 100 exceeds
								// 255, so the pixel becomes opaque, while dba 120 plus ba 60 gives
								// 180. Adding ba << 24 touches only the top byte because the sum
								// stays at or below 255. The colour is then reset to the brush
								// colour.
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					} else {
						if (dba < a) {
							ta = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									if (-penr < tgtx - tgtcx
											&& tgtx - tgtcx < penr
											&& -penr < tgty - tgtcy
											&& tgty - tgtcy < penr) {
										ta += qinc;
									}
								}
							}
							ba = (a * ta) >>> 8;
							if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								// On this non-overwrite path the test is false, so a pixel whose
								// alpha is already at or above ba stays as it is.
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					}
				}
			}
		} else if ((shape & 0x1f) == BrushStatus.SHAPE_CIRCLE_ALPHA) { // 丸筆?
			// The alpha circle weights each inside sample by (penr2 - elr2) / penr2, so coverage
			// falls from full at the centre to zero at the rim; a sample at half the radius adds
			// 0.75 of qinc.
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					dba = m_tmpBuffer_array[dsti] >>> 24;
					if (overwrite) {
						if (dba < 255) {
							taf = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
											+ (tgty - tgtcy) * (tgty - tgtcy);
									if (elr2 < penr2) {
										taf += (qinc * (penr2 - elr2) / penr2);
									}
								}
							}
							// The cast to int happens before the division by 256, so the division
							// is an integer one and truncates.
							ba = (int) (a * taf) / 256;
							dba = m_tmpBuffer_array[dsti] >>> 24;
							if (dba < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					} else {
						if (dba < a) {
							taf = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
											+ (tgty - tgtcy) * (tgty - tgtcy);
									if (elr2 < penr2) {
										taf += (qinc * (penr2 - elr2) / penr2);
									}
								}
							}
							ba = (int) (a * taf) / 256;
							dba = m_tmpBuffer_array[dsti] >>> 24;
							if (dba < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					}
				}
			}
		} else if (w <= 1 && quality >= BrushStatus.QUALITY_MIDDLE) { // 小さい筆
			// Sub-pixel dabs at MIDDLE quality or above split their area over up to four pixels.
			// dx is the centre's offset from the border between columns sxt and sxt + 1; mdx is
			// the dab's extent left of that border and pdx its extent right of it, and mdy and pdy
			// work the same way for rows.
			dx = dstx - (sxt + 1); // 左上の座標を0にする距離
			dy = dsty - (syt + 1);
			pdx = penr + dx; // .785=PAI/4
			mdx = penr - dx;
			pdy = penr + dy;
			mdy = penr - dy;
			// The dab lies wholly in column sxt. The case of the centre right of the border is
			// handled further down.
			if (dx <= -penr) {
				if (dy <= -penr) {
					if (syt >= 0 && sxt >= 0) {
						dsti = m_cvsWidth * syt + sxt;
						// The whole dab falls in one pixel, so its alpha is a * w * w * 0.786, the
						// disc's share of a w by w square.
						ba = (int) (a * w * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else if (dy >= penr) {
					// Every write in this branch checks its own index, because the earlier box
					// clamp does not cover the sxt + 1 and syt + 1 neighbours.
					if (syt + 1 < m_cvsHeight && sxt >= 0) {
						dsti = m_cvsWidth * (syt + 1) + sxt;
						ba = (int) (a * w * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else {
					if (syt >= 0 && sxt >= 0) {
						dsti = m_cvsWidth * syt + sxt;
						// The dab straddles the row border: the upper pixel gets the mdy part of
						// the height and the lower pixel the pdy part.
						ba = (int) (a * w * mdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					if (syt + 1 < m_cvsHeight && sxt >= 0) {
						dsti = m_cvsWidth * (syt + 1) + sxt;
						ba = (int) (a * w * pdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				}
			} else if (dx >= penr) {
				// The dab lies wholly in column sxt + 1.
				if (dy <= -penr) {
					if (syt >= 0 && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * syt + sxt + 1;
						ba = (int) (a * w * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else if (dy >= penr) {
					if (syt + 1 < m_cvsHeight && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * (syt + 1) + sxt + 1;
						ba = (int) (a * w * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else {
					if (syt >= 0 && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * syt + sxt + 1;
						ba = (int) (a * w * mdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					if (syt + 1 < m_cvsHeight && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * (syt + 1) + sxt + 1;
						ba = (int) (a * w * pdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				}
			} else {
				// The dab straddles the column border: the left pixel gets the mdx part of the
				// width and the right pixel the pdx part.
				if (dy <= -penr) {
					if (syt >= 0 && sxt >= 0) {
						dsti = m_cvsWidth * syt + sxt;
						ba = (int) (a * mdx * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					if (syt >= 0 && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * syt + sxt + 1;
						ba = (int) (a * pdx * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else if (dy >= penr) {
					if (syt + 1 < m_cvsHeight && sxt >= 0) {
						dsti = m_cvsWidth * (syt + 1) + sxt;
						ba = (int) (a * mdx * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					if (syt + 1 < m_cvsHeight && sxt + 1 < m_cvsWidth) {
						dsti = m_cvsWidth * (syt + 1) + sxt + 1;
						ba = (int) (a * pdx * w * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				} else {
					// The dab straddles both borders. For example, a 255, w 1 at (10.8, 5.0) gives
					// sxt 10, syt 4, mdx 0.7, pdx 0.3 and mdy = pdy = 0.5, so the left pixels get
					// 70 and the right ones 30, about 200 in total.
					dsti = m_cvsWidth * syt + sxt;
					if (syt >= 0 && sxt >= 0) {
						ba = (int) (a * mdx * mdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					dsti = m_cvsWidth * syt + sxt + 1;
					if (syt >= 0 && sxt + 1 < m_cvsWidth) {
						ba = (int) (a * pdx * mdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					dsti = m_cvsWidth * (syt + 1) + sxt;
					if (syt + 1 < m_cvsHeight && sxt >= 0) {
						ba = (int) (a * mdx * pdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
					dsti = m_cvsWidth * (syt + 1) + sxt + 1;
					if (syt + 1 < m_cvsHeight && sxt + 1 < m_cvsWidth) {
						ba = (int) (a * pdx * pdy * 0.786);
						if (m_tmpBuffer_array[dsti] >>> 24 < ba) {
							m_tmpBuffer_array[dsti] = (ba << 24)
									| (m_brush.r << 16)
									| (m_brush.g << 8)
									| (m_brush.b);
						} else {
							if (overwrite) {
								if (m_tmpBuffer_array[dsti] >>> 24 > 255 - ba) {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
								} else {
									m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
								}
								m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							}
						}
					}
				}
			}
		} else { // 汎用
			// Every other case uses a hard-edged disc that counts samples inside penr. This
			// includes rect dabs of width up to 1 that the earlier branches passed over.
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					dba = m_tmpBuffer_array[dsti] >>> 24;
					if (overwrite) {
						if (dba < 255) {
							ta = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
											+ (tgty - tgtcy) * (tgty - tgtcy);
									if (elr2 < penr2) {
										ta += qinc;
									}
								}
							}
							// The signed shift matches the unsigned one here as long as a and ta
							// are non-negative.
							ba = (a * ta) >> 8;
							dba = m_tmpBuffer_array[dsti] >>> 24;
							if (dba < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					} else {
						if (dba < a) {
							ta = 0;
							for (j = 0; j < quality; j++) {
								for (i = 0; i < quality; i++) {
									tgtx = (float) i / quality - qshift
											+ (x - sxt);
									tgty = (float) j / quality - qshift
											+ (y - syt);
									elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
											+ (tgty - tgtcy) * (tgty - tgtcy);
									if (elr2 < penr2) {
										ta += qinc;
									}
								}
							}
							ba = (a * ta) >> 8;
							dba = m_tmpBuffer_array[dsti] >>> 24;
							if (dba < ba) {
								m_tmpBuffer_array[dsti] = (ba << 24)
										| (m_brush.r << 16)
										| (m_brush.g << 8)
										| (m_brush.b);
							} else {
								if (overwrite) {
									if (dba > 255 - ba) {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] | 0xff000000;
									} else {
										m_tmpBuffer_array[dsti] = m_tmpBuffer_array[dsti] + (ba << 24);
									}
									m_tmpBuffer_array[dsti] = (m_tmpBuffer_array[dsti] & 0xff000000)
											| (m_brush.r << 16)
											| (m_brush.g << 8)
											| (m_brush.b);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Erase a single brush dab from the target buffer.<br>
	 * 
	 * 書き込み先バッファからブラシ一点分を消去<br>
	 * 
	 */
	private void pReset(float dstx, float dsty, int a, float w) {
		// Erases one dab from the target array by lowering alpha at each covered pixel and leaving
		// the colour bits as they are; shapes other than rect, circle and alpha circle erase
		// nothing. Unlike pSet it has no null check on the brush and applies the same-position
		// skip to every call, not only to overwrite mode.
		int qtmp;
		int shape, quality;
		int sx, sy, ex, ey, x, y;
		float penr, penr2;
		float tgtcx, tgtcy;
		int i, j, sxt, syt;
		float qshift;
		float tgtx, tgty, elr2;
		int ta;
		int ba, dsti;
		int qinc;
		
		// A dab whose truncated position matches the last one is skipped, so a stationary eraser
		// removes alpha only once; pSet shares this stored position.
		if (m_brush.b1xE == (int) dstx && m_brush.b1yE == (int) dsty) {
			return;
		}
		m_brush.b1xE = (int) dstx;
		m_brush.b1yE = (int) dsty;

		quality = m_brush.quality;
		// Clearing bit 0x20 makes overwrite erasers use the same shape branches as plain ones.
		shape = m_brush.shape & (~0x20);

		// 描画品質自動選択
		if (quality == BrushStatus.QUALITY_AUTO) {
			// Unlike pSet there is no separate overwrite row, because the overwrite bit has
			// already been removed from shape.
			if (shape == BrushStatus.SHAPE_RECT) {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_MIDDLE;
				}
			} else if (shape == BrushStatus.SHAPE_CIRCLE_ALPHA) {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_LOW;
				}
			} else {
				if (w < 1) {
					quality = BrushStatus.QUALITY_BEST;
				} else if (w < 3) {
					quality = BrushStatus.QUALITY_HIGH;
				} else if (w < 24) {
					quality = BrushStatus.QUALITY_MIDDLE;
				} else {
					quality = BrushStatus.QUALITY_MIDDLE;
				}
			}
		}

		qtmp = quality;
		if (qtmp == BrushStatus.QUALITY_PIXEL) {
			dstx = (int) dstx;
			dsty = (int) dsty;
			w = (int) w;
			if (w < 1)
				w = 1;
			if ((w % 2) == 1) {
				dstx += 0.5;
				dsty += 0.5;
			}
		}

		if (w <= 0)
			return;
		if (quality < 1)
			quality = 1;
		penr = w / 2;
		penr2 = penr * penr;

		sx = (int) (dstx - penr);
		sy = (int) (dsty - penr);
		sxt = sx;
		syt = sy;
		// The box ends one column further out than pSet's: dstx 20 and w 5 give sx 17 and ex (int)
		// 23.5 + 1 = 24, covering 17 to 23.
		ex = (int) (dstx + penr + 1) + 1;
		ey = (int) (dsty + penr + 1) + 1;
		qshift = 0.5f / quality;

		tgtcx = dstx - sx;
		tgtcy = dsty - sy;
		qinc = 256 / (quality * quality);

		if (qtmp == BrushStatus.QUALITY_PIXEL) {
			// In PIXEL mode only shapes below 16 are narrowed, and other shapes get no extra
			// column, unlike in pSet. No empty-box return follows; the loops simply do not run.
			if ((shape & 0xfffffff0) == 0) {
				ex = (int) (sx + w);
				ey = (int) (sy + w);
			}
		}

		if (sx < 0)
			sx = 0;
		if (sy < 0)
			sy = 0;
		if (ex > m_cvsWidth)
			ex = m_cvsWidth;
		if (ey > m_cvsHeight)
			ey = m_cvsHeight;
		if (shape == BrushStatus.SHAPE_RECT) {
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					// Pixels that are already fully transparent are skipped, since alpha cannot go
					// lower.
					if (((m_buffer_array[dsti] >> 24) & 0xff) > 0) {
						ta = 0;
						for (j = 0; j < quality; j++) {
							for (i = 0; i < quality; i++) {
								tgtx = (float) i / quality - qshift
										+ (x - sxt);
								tgty = (float) j / quality - qshift
										+ (y - syt);
								if (-penr < tgtx - tgtcx
										&& tgtx - tgtcx < penr
										&& -penr < tgty - tgtcy
										&& tgty - tgtcy < penr) {
									ta += qinc;
								}
							}
						}
						// The covered amount is subtracted and the result floored at 0. For
						// example, alpha 200 minus a 255 at full coverage gives -55, stored as 0.
						ba = ((m_buffer_array[dsti] >> 24) & 0xff) - ((a * ta) >> 8);
						if (ba < 0)
							ba = 0;
						m_buffer_array[dsti] = (m_buffer_array[dsti] & 0x00ffffff)
								| (ba << 24);
					}
				}
			}
		} else if (shape == BrushStatus.SHAPE_CIRCLE_ALPHA) {
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					if (((m_buffer_array[dsti] >> 24) & 0xff) > 0) {
						ta = 0;
						for (j = 0; j < quality; j++) {
							for (i = 0; i < quality; i++) {
								tgtx = (float) i / quality - qshift
										+ (x - sxt);
								tgty = (float) j / quality - qshift
										+ (y - syt);
								elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
										+ (tgty - tgtcy) * (tgty - tgtcy);
								if (elr2 < penr2) {
									// Each sample's falloff weight is floored before it is added
									// to the int ta, so small edge contributions can round down to
									// nothing.
									ta += Math.floor(qinc * (penr2 - elr2)
											/ penr2);
								}
							}
						}
						ba = ((m_buffer_array[dsti] >> 24) & 0xff) - ((a * ta) >> 8);
						if (ba < 0)
							ba = 0;
						m_buffer_array[dsti] = (m_buffer_array[dsti] & 0x00ffffff)
								| (ba << 24);
					}
				}
			}
		} else if (shape == BrushStatus.SHAPE_CIRCLE) {
			// The plain circle counts inside samples at full weight, giving a hard edge.
			for (y = sy; y < ey; y++) {
				for (x = sx; x < ex; x++) {
					dsti = m_cvsWidth * y + x;
					if (((m_buffer_array[dsti] >> 24) & 0xff) > 0) {
						ta = 0;
						for (j = 0; j < quality; j++) {
							for (i = 0; i < quality; i++) {
								tgtx = (float) i / quality - qshift
										+ (x - sxt);
								tgty = (float) j / quality - qshift
										+ (y - syt);
								elr2 = (tgtx - tgtcx) * (tgtx - tgtcx)
										+ (tgty - tgtcy) * (tgty - tgtcy);
								if (elr2 < penr2) {
									ta += qinc;
								}
							}
						}
						ba = ((m_buffer_array[dsti] >> 24) & 0xff) - ((a * ta) >> 8);
						if (ba < 0)
							ba = 0;
						m_buffer_array[dsti] = (m_buffer_array[dsti] & 0x00ffffff)
								| (ba << 24);
					}
				}
			}
		}
	}	

	/**
	 * Spline curves used to smooth the stroke.<br>
	 * 
	 * 線の補間に使うスプライン曲線<br>
	 * 
	 */
	private Spline splineX = new Spline(), splineY = new Spline();
	/**
	 * The spline objects and point buffers are fields, reused by every drawLine call on this
	 * instance instead of being created per segment.
	 */
	private float[] splineXbuf = new float[3], splineYbuf = new float[3];

	/**
	 * Draw line.(native)<br>
	 * <br>
	 * 線を引く(ネイティブ版)<br>
	 * 
	 * @param bufarray 書き込み先イメージデータ<br>
	 * @param width イメージの横幅<br>
	 * @param height イメージの縦幅<br>
	 * @param updated 更新した領域 <br>
	 * @param x x coordinates of the brush<br>
	 * @param y y coordinates of the brush<br>
	 * @param por pressures of the brush<br>
	 * @param shape shape
	 * @param type type
	 * @param quality quality
	 * @param emode eMode
	 * @param p2w width depends on pressure or not
	 * @param p2a alpha depends on pressure or not
	 * @param w width
	 * @param alpha alpha
	 * @param r red
	 * @param g green
	 * @param b blue
    */
	native public int jniDrawLine(int[] bufarray, int width,
			int height, Rect updated, float[] x, float[] y, float[] por,
			int shape, int type, int quality, boolean emode, int p2w, int p2a,
			float w, int alpha, int r, int g, int b);
}
