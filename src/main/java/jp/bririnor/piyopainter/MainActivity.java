/*
 * Hosts a drawing canvas and routes touch input either to scrolling and pinch zoom or to stroke
 * drawing, depending on a toggle. onCreate sizes a CanvasView from the device's large memory class
 * and gives its line renderer the shared BrushStatus. It then wires the sliders, eraser checkbox,
 * zoom controls and buttons, which write straight into that BrushStatus or the canvas zoom. In
 * drawing mode each single-pointer event is turned into canvas coordinates and a pressure value,
 * pushed into the brush, rendered by the line renderer, and committed with bitbltBmpToBmp on
 * release. Every scroll this activity makes goes through scrollImage, which limits the position
 * relative to the scaled canvas and the layout size.
 */
package jp.bririnor.piyopainter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import java.util.Arrays;

public class MainActivity extends Activity implements View.OnTouchListener {
	// ネイティブライブラリを読み込む
	private static boolean isNativeLibraryLoaded = false;
	static {
		if(!isNativeLibraryLoaded){
			System.loadLibrary("PiyoPainter");
			isNativeLibraryLoaded = true;
		}
	}

	private Context context = this;
	private CanvasView m_canvas;
	BrushStatus m_brs = new BrushStatus();
	private Toast m_toastShort;
	/**
	 * True means a finger scrolls and zooms, false means it draws; it starts true to match the
	 * toggle's initial state.
	 */
	private boolean m_moveMode = true;
	/**
	 * Screen position and canvas scroll offset captured at ACTION_DOWN; each move computes the new
	 * scroll as the start offset plus the reversed finger displacement.
	 */
	private float mTouchBeginX;
	private float mTouchBeginCanvasX;
	private float mTouchBeginY;
	private float mTouchBeginCanvasY;
	private ScaleGestureDetector m_ScaleGestureDetector;
	/**
	 * Set once a second pointer appears and cleared only on ACTION_UP, so the finger left after a
	 * pinch neither scrolls nor draws from a stale start point.
	 */
	boolean m_mouseMultiTouch = false;
	boolean m_mouseDownDraw = false;
	float   m_mouseXDraw = 0;
	float   m_mouseYDraw = 0;
	float   m_mousePDraw = 0;
	/**
	 * Raw pressure between these bounds maps linearly to 0..1, e.g. 0.35 gives
	 * (0.35-0.2)/(0.5-0.2) = 0.5; values outside are clamped.
	 */
	float m_penPressureMin = 0.2f;
	float m_penPressureMax = 0.5f;
	Rect updateRectIndicator = new Rect();

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_toastShort = Toast.makeText(context, "ぴよペインター Ver.0.1",Toast.LENGTH_SHORT);
		m_toastShort.show();

		// とりあえずメモリの上限値を見てキャンバスの大きさを指定
		int canvasDefaultWidth = 1600;
		int canvasDefaultHeight = 1200;
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// getLargeMemoryClass is in megabytes; below 96 both sides are halved to 800x600, a
		// quarter of the pixels.
		if (am.getLargeMemoryClass() < 96)
		{
			m_toastShort.setText("十分なメモリを確保できないためキャンバスを1/4サイズに制限しました");
			m_toastShort.show();
			canvasDefaultWidth = canvasDefaultWidth / 2;
			canvasDefaultHeight = canvasDefaultHeight / 2;
		}

		// キャンバス
		RelativeLayout canvasLayout = (RelativeLayout)findViewById(R.id.rlCanvas);
		m_canvas = new CanvasView(getApplicationContext(), canvasDefaultWidth, canvasDefaultHeight);
		m_canvas.m_lineRdr.setBrush(m_brs);
		canvasLayout.addView(m_canvas, 0);

		// イベントリスナー登録
		m_canvas.setOnTouchListener(this);

		ZoomControls zoomCtrl = (ZoomControls)findViewById(R.id.zoomCtrl);
		zoomCtrl.setZoomSpeed(100);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_canvas.zoomIn();
				// Zooming changes the scaled canvas size, so the current scroll is re-clamped
				// against the new bounds.
				updateOverSize();
				// Zoom is a fixed-point value where 256 means 100%, e.g. 384*100/256 = 150%.
				m_toastShort.setText("ズーム： " + m_canvas.getCanvasZoom()*100/256 + "%");
				m_toastShort.show();
			}
		});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_canvas.zoomOut();
				updateOverSize();
				m_toastShort.setText("ズーム： " + m_canvas.getCanvasZoom()*100/256 + "%");
				m_toastShort.show();
			}
		});

		ToggleButton tglReadOnly = (ToggleButton)findViewById(R.id.tglReadOnly);
		tglReadOnly.setChecked(m_moveMode);
		tglReadOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_moveMode = isChecked;
			}
		});

		Button btnBench = (Button)findViewById(R.id.btnBench);
		btnBench.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saved so the user's renderer mode is restored after both runs switch it.
				boolean oldNativeMode = m_canvas.m_lineRdr.m_nativeMode;

				// JAVAのベンチマーク
				m_canvas.m_lineRdr.setBrush(m_brs);
				m_canvas.m_lineRdr.m_nativeMode = false;
				// Clearing the temporary buffer and pushing it to the temporary bitmap gives each
				// run the same blank start.
				Arrays.fill(m_canvas.m_bufTemp, 0);
				m_canvas.m_lineRdr.copyTmpBufToTmpBmp();
				m_canvas.doUpdate();
				long start1 = System.currentTimeMillis();
				int j, i;
				i = 0;
				// Seeds the brush at angle 0 on a radius-80 circle around (300,300) with zero
				// pressure; 3.1415/180 converts degrees to radians.
				m_brs.setPoint(
						300.0f + (float)(80*Math.sin(i*3.1415/180)),
						300.0f + (float)(80*Math.cos(i*3.1415/180)),
						0.0f );
				// Draws a spiral of 15 rings (radius j*4, from 80 to 192) with 72 points each,
				// 1080 drawLine calls per run; drawLine runs before each push, so it always draws
				// from the points pushed so far.
				for(j = 20; j < 50; j+=2){
					for(i = 0; i < 360; i+=5){
						m_canvas.m_lineRdr.drawLine();
						m_canvas.doUpdate(m_canvas.m_lineRdr.getUpdatedRect());
						m_brs.pushNewPoint(
								300.0f + (float)(j*4*Math.sin(i*3.1415/180)),
								300.0f + (float)(j*4*Math.cos(i*3.1415/180)),
								1.0f );
					}
				}
				long stop1 = System.currentTimeMillis();
				// Commits the run's strokes from the temporary bitmap, as a finger release does.
				m_canvas.m_lineRdr.bitbltBmpToBmp();

				// NATIVEのベンチマーク
				m_canvas.m_lineRdr.m_nativeMode = true;
				Arrays.fill(m_canvas.m_bufTemp, 0);
				m_canvas.m_lineRdr.copyTmpBufToTmpBmp();
				m_canvas.doUpdate();
				long start2 = System.currentTimeMillis();
				i = 0;
				m_brs.setPoint(
						300.0f + (float)(80*Math.sin(i*3.1415/180)),
						300.0f + (float)(80*Math.cos(i*3.1415/180)),
						0.0f );
				for(j = 20; j < 50; j+=2){
					for(i = 0; i < 360; i+=5){
						m_canvas.m_lineRdr.drawLine();
						m_canvas.doUpdate(m_canvas.m_lineRdr.getUpdatedRect());
						m_brs.pushNewPoint(
								300.0f + (float)(j*4*Math.sin(i*3.1415/180)),
								300.0f + (float)(j*4*Math.cos(i*3.1415/180)),
								1.0f );
					}
				}
				long stop2 = System.currentTimeMillis();
				m_canvas.m_lineRdr.bitbltBmpToBmp();

				// 結果表示
				m_toastShort.setText("処理時間(Java): " + (stop1-start1) +
									 "ms, 処理時間(C++): " + (stop2-start2) + "ms");
				m_toastShort.show();
				m_canvas.m_lineRdr.m_nativeMode = oldNativeMode;
			}
		});
		Button btnClear = (Button)findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_canvas.clearCanvas();
			}
		});
		Button btnMenu = (Button)findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout llLeftMenu = (LinearLayout)findViewById(R.id.llLeftMenu);
				// Toggles the side menu between GONE and VISIBLE on each press.
				if(llLeftMenu.getVisibility() == RelativeLayout.GONE){
					// 表示
					llLeftMenu.setVisibility(RelativeLayout.VISIBLE);
				}else{
					// 非表示
					llLeftMenu.setVisibility(RelativeLayout.GONE);
				}
			}
		});

		// ブラシ情報の取得
		LinearLayout llLeftMenu = (LinearLayout)findViewById(R.id.llLeftMenu);
		// The menu starts hidden; only btnMenu brings it back.
		llLeftMenu.setVisibility(RelativeLayout.GONE);
		SeekBar seekWidth = (SeekBar)findViewById(R.id.seekWidth);

		if(m_brs.emode) {
			// The width slider is logarithmic: progress = log10(width)*50, so width =
			// 10^(progress/50); progress 50 gives width 10, and 100 gives 100. The int cast
			// truncates, so a round trip can shift the width slightly.
			seekWidth.setProgress((int) (Math.log10(m_brs.widthE) * 50));
		}else {
			seekWidth.setProgress((int) (Math.log10(m_brs.width) * 50));
		}
		seekWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setWidth(seekBar);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				setWidth(seekBar);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setWidth(seekBar);
			}
			// Writes either the eraser width or the brush width, depending on which mode is active
			// when the slider moves.
			private void setWidth(SeekBar seekBar){
				if(m_brs.emode){ m_brs.widthE = (float) Math.pow(10, (double) seekBar.getProgress() / 50); }
				else{m_brs.width = (float) Math.pow(10, (double) seekBar.getProgress() / 50); }
			}
		});

		SeekBar seekDepth = (SeekBar)findViewById(R.id.seekDepth);
		// The depth slider shows and edits the alpha of the current mode only, the eraser's or the
		// brush's.
		if(m_brs.emode)	{ seekDepth.setProgress(m_brs.aE); }
		else{ seekDepth.setProgress(m_brs.a); }
		seekDepth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setAlpha(seekBar);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				setAlpha(seekBar);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setAlpha(seekBar);
			}
			private void setAlpha(SeekBar seekBar){
				if(m_brs.emode){ m_brs.aE = seekBar.getProgress();	}
				else{ m_brs.a = seekBar.getProgress(); }
			}
		});

		SeekBar seekR = (SeekBar)findViewById(R.id.seekR);
		// The color channels take the slider progress unchanged, with no conversion.
		seekR.setProgress(m_brs.r);
		seekR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { m_brs.r = seekBar.getProgress(); }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) { m_brs.r = seekBar.getProgress(); }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { m_brs.r = seekBar.getProgress(); }
		});

		SeekBar seekG = (SeekBar)findViewById(R.id.seekG);
		seekG.setProgress(m_brs.g);
		seekG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { m_brs.g = seekBar.getProgress(); }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) { m_brs.g = seekBar.getProgress(); }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { m_brs.g = seekBar.getProgress(); }
		});

		SeekBar seekB = (SeekBar)findViewById(R.id.seekB);
		seekB.setProgress(m_brs.b);
		seekB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { m_brs.b = seekBar.getProgress(); }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) { m_brs.b = seekBar.getProgress(); }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { m_brs.b = seekBar.getProgress(); }
		});

		CheckBox chkEraser = (CheckBox)findViewById(R.id.chkEraser);
		chkEraser.setChecked(m_brs.emode);
		chkEraser.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SeekBar seekWidth = (SeekBar)findViewById(R.id.seekWidth);
				SeekBar seekDepth = (SeekBar)findViewById(R.id.seekDepth);
				// emode must be set before the sliders are reloaded: setProgress can fire their
				// listeners, which write into the fields of whichever mode emode selects.
				m_brs.emode = isChecked;
				if(m_brs.emode){
					seekWidth.setProgress((int) (Math.log10(m_brs.widthE) * 50));
					seekDepth.setProgress(m_brs.aE);
				}else{
					seekWidth.setProgress((int) (Math.log10(m_brs.width) * 50));
					seekDepth.setProgress(m_brs.a);
				}
			}
		});

		m_ScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return super.onScaleBegin(detector);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Multiplies the current zoom by the detector's factor and truncates to int, e.g.
				// 256*1.1 gives 281.
				int zoom = (int) (m_canvas.getCanvasZoom() * detector.getScaleFactor());
				m_canvas.zoomSet(zoom);
				m_toastShort.setText("ズーム： " + m_canvas.getCanvasZoom()*100/256 + "%");
				m_toastShort.show();
				super.onScaleEnd(detector);
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				int zoom = (int) (m_canvas.getCanvasZoom() * detector.getScaleFactor());
				m_canvas.zoomSet(zoom);
				m_toastShort.setText("ズーム： " + m_canvas.getCanvasZoom()*100/256 + "%");
				m_toastShort.show();
				// Returning true marks the event as handled, so the detector's next factor is
				// measured from this point and multiplying the current zoom again does not
				// compound the whole pinch.
				return true;
			}
		});

		// Applies the scroll limits once before the first touch.
		updateOverSize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static int calcOverValue(int display, int image, int margin) {
		int ret = 0;
		if (display < image) { ret = (image-display)/2; }
		return ret;
	}

	private static int calcScrollValue(int move, int pos, int over) {
		if (pos+move < -over) { move = -(over+pos);	}
		else if (over < pos+move) {	move = over-pos; }
		return move;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation changes the layout size, so the scroll limits are re-applied.
		updateOverSize();
	}

	public void onClick(View v) {
	}

	// タッチエベントの処理
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float tempXScale;
		float tempYScale;

		// Read once per event because both modes convert between screen and canvas coordinates
		// through it.
		int cvsZoom = m_canvas.getCanvasZoom();

		if(m_moveMode){
			// Entering move mode cancels any drawing state.
			m_mouseDownDraw = false;
			// 移動モード(指で拡大・縮小・スクロール)
			if(event.getPointerCount() == 1) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: //最初についたとき
						if (!m_mouseMultiTouch) {
							mTouchBeginX = event.getX();
							mTouchBeginY = event.getY();
							mTouchBeginCanvasX = m_canvas.getScrollX();
							mTouchBeginCanvasY = m_canvas.getScrollY();
						}
						break;
					case MotionEvent.ACTION_MOVE: //スライド中
						if (!m_mouseMultiTouch) {
							// Dragging the finger right lowers scroll X so the content follows the
							// finger, e.g. start scroll 100 and finger moved from 500 to 560 gives
							// 40.
							int newScrollX = (int) (mTouchBeginCanvasX + (mTouchBeginX - event.getX()));
							int newScrollY = (int) (mTouchBeginCanvasY + (mTouchBeginY - event.getY()));
							scrollImage(newScrollX, newScrollY);
						}
						break;
					case MotionEvent.ACTION_UP: //離された
						if (!m_mouseMultiTouch) {
							int newScrollX = (int) (mTouchBeginCanvasX + (mTouchBeginX - event.getX()));
							int newScrollY = (int) (mTouchBeginCanvasY + (mTouchBeginY - event.getY()));
							scrollImage(newScrollX, newScrollY);
						}
						// Cleared on the last finger up, so the next gesture starts fresh even if
						// it followed a pinch.
						m_mouseMultiTouch = false;
						break;
					default:
						break;
				}
			}else{
				// 2点以上はジェスチャ処理をする
				m_ScaleGestureDetector.onTouchEvent(event);
				m_mouseMultiTouch = true;
			}
		} else {
			// 描画モード(指で線書き込み)
			if(event.getPointerCount() == 1) {
				// Screen to canvas coordinates: add the scroll offset, then undo the zoom, e.g. x
				// 100, scroll 300, zoom 512 gives (100+300)*256/512 = 200.
				tempXScale =    (event.getX() + m_canvas.getScrollX())* 256 / cvsZoom;
				tempYScale =    (event.getY() + m_canvas.getScrollY())* 256 / cvsZoom;

				// 筆圧の有効化
				float tempPressure = (event.getPressure() - m_penPressureMin)/(m_penPressureMax - m_penPressureMin);
				if(tempPressure < 0.0f) tempPressure = 0.0f;
				if(tempPressure > 1.0f) tempPressure = 1.0f;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: //最初についたとき
						if (!m_mouseMultiTouch) {
							m_mouseDownDraw = true;
							m_mouseXDraw    = tempXScale;
							m_mouseYDraw    = tempYScale;
							m_mousePDraw    = tempPressure;
							// Only seeds the brush on touch-down; nothing is drawn until the first
							// move.
							m_brs.setPoint( m_mouseXDraw, m_mouseYDraw, m_mousePDraw);

							// インジケータ表示
							m_canvas.m_touchIndicator = true;
							// The indicator follows the brush's stored point x[0], read back after
							// the push rather than the raw touch.
							m_canvas.m_touchIndicatorX = m_brs.x[0];
							m_canvas.m_touchIndicatorY = m_brs.y[0];
						}
						break;
					case MotionEvent.ACTION_MOVE: //スライド中
						if (!m_mouseMultiTouch) {
							m_mouseXDraw    = tempXScale;
							m_mouseYDraw    = tempYScale;
							m_mousePDraw    = tempPressure;
							m_brs.pushNewPoint( m_mouseXDraw, m_mouseYDraw, m_mousePDraw);
							// Renders from the points pushed so far and redraws only the rectangle
							// the renderer reports as changed.
							m_canvas.m_lineRdr.drawLine();
							m_canvas.doUpdate(m_canvas.m_lineRdr.getUpdatedRect());
							// インジケータ表示(先端座標取得)
							m_canvas.m_touchIndicatorX = m_brs.x[0];
							m_canvas.m_touchIndicatorY = m_brs.y[0];
						}
						break;
					case MotionEvent.ACTION_UP: //離された
						if (!m_mouseMultiTouch) {
							m_mouseDownDraw = false;
							// インジケータ消去
							m_canvas.m_touchIndicator = false;

							m_mouseXDraw    = tempXScale;
							m_mouseYDraw    = tempYScale;
							m_mousePDraw    = tempPressure;
							// The lift point is pushed and drawn before the commit, so the stroke
							// ends where the finger left.
							m_brs.pushNewPoint(m_mouseXDraw, m_mouseYDraw, m_mousePDraw);
							m_canvas.m_lineRdr.drawLine();
							m_canvas.doUpdate(m_canvas.m_lineRdr.getUpdatedRect());
							m_canvas.m_lineRdr.bitbltBmpToBmp(); // 一時バッファの内容をBITMAPに反映
						}
						m_mouseMultiTouch = false;
						break;
					default:
						break;
				}
			}else{
				// A second finger suspends stroke handling until the next ACTION_UP clears the
				// flag.
				m_mouseMultiTouch = true;
				// インジケータ消去
				m_canvas.m_touchIndicator = false;
			}
		}
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}
	private void scrollImage(int x, int y) {
		// スクロール位置をキャンバス外へ半画面分まで許して制限する
		RelativeLayout canvasLayout = (RelativeLayout)findViewById(R.id.rlCanvas);

		int newScrollX = x;
		int newScrollY = y;
		// Scroll may go up to half a layout past the top-left edge and must stop half a layout
		// short of the scaled canvas's far edge, e.g. layout 1000 wide and canvas 1600 wide allow
		// X from -500 to 1100.
		if (newScrollX < -(canvasLayout.getWidth() / 2)) { newScrollX = -(canvasLayout.getWidth() / 2); }
		if (newScrollY < -(canvasLayout.getHeight() / 2)) { newScrollY = -(canvasLayout.getHeight() / 2); }
		if (newScrollX > (m_canvas.getCanvasScaleWidth() - canvasLayout.getWidth() / 2)) {
			newScrollX = m_canvas.getCanvasScaleWidth() - canvasLayout.getWidth() / 2;
		}
		if (newScrollY > (m_canvas.getCanvasScaleHeight() - canvasLayout.getHeight() / 2)) {
			newScrollY = m_canvas.getCanvasScaleHeight() - canvasLayout.getHeight() / 2;
		}
		m_canvas.scrollTo(newScrollX, newScrollY);
	}

	private void updateOverSize() {
		// Re-runs the current position through scrollImage's clamp after the canvas or layout size
		// changes.
		scrollImage(m_canvas.getScrollX(), m_canvas.getScrollY());
	}
}
