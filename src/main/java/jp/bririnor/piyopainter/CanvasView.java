/*
 * Draws a multi-layer painting canvas onto a SurfaceView through an off-screen bitmap the size of
 * the surface. Callers change zoom, scroll or pixels and then call doUpdate, whose doDraw
 * composites the checker image, the layers and the temporary image into that bitmap under lockObj
 * and sets needRedraw. A render thread started in surfaceCreated waits on lockObj, copies the
 * bitmap to the surface with an optional crosshair, and paces its frames. Zoom is fixed point,
 * with 256 meaning 1:1, and scroll offsets are in zoomed screen pixels.
 */
package jp.bririnor.piyopainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
    
	private Context context;
	private boolean isAttached = false;
    private Canvas m_canvasOffBuffer;
    private boolean needRedraw = false;
    /**
     * Either flag makes run() skip its loop body: null until an off-screen bitmap exists, locked
     * while surfaceChanged replaces it.
     */
    private boolean isOffScreenNull = true, isOffScreenLocked = false;
    /**
     * Guards the off-screen bitmap, needRedraw and syncWaiting; doDraw notifies on it and run()
     * waits on it.
     */
    private Object lockObj = new Object();
    private Thread m_drawThread;

    public LineRenderer m_lineRdr;
    
    public boolean m_touchIndicator = false;
    public float m_touchIndicatorX = 0;
    public float m_touchIndicatorY = 0;
    
    private int m_surWidth = 1, m_surHeight = 1;
    private int m_cvsWidth = 1600, m_cvsHeight = 1200;
    /**
     * Zoom in 1/256 units: 256 draws one canvas pixel per screen pixel and 512 doubles that. The
     * step and set methods keep it within 16 to 16384, while setCanvasZoom stores any value.
     */
    private int m_cvsZoom = 256;
    private int m_layers = 3;
    private int m_selectedLayer = 0;
    private Bitmap m_imgOffBuffer = null;
    private Bitmap m_imgChecker = null;
    /**
     * Drawn directly above the selected layer in doDraw; m_bufTemp holds the same pixels as ints
     * with row stride m_cvsWidth.
     */
    public Bitmap m_imgTemp = null;
    public int[] m_bufTemp = null;
    public Bitmap[] m_imgLayer = null;
    /**
     * Pixel copy of the selected layer only, refilled by setSelectedLayer and createLayers.
     */
    public int[] m_bufLayer = null;

    Paint paint = new Paint();
    Paint paintOffscr = new Paint();
    Rect srcRectAll = new Rect();
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    /**
     * Null asks doDraw for a full redraw; doUpdate(Rect) sets it only for the length of one doDraw
     * call.
     */
    Rect updatedRect = null;
    Rect rectScreen = new Rect();
    Rect rectEmpty = new Rect();

    int m_threadNotifyCount = 0;
    /**
     * True only while run() waits on lockObj, so doDraw notifies only then.
     */
    boolean syncWaiting = false;
    
    public native int createCheckerImage(int[] pixels, int width, int height);
    
    public int getLayers(){
    	return m_layers;
    }
    public void setLayers(int layers){
    	m_layers = layers;
    }
    public int getSelectedLayer(){
    	return m_selectedLayer;
    }
    /**
     * selectedLayer must index m_imgLayer; the layer's pixels are copied into m_bufLayer whenever
     * that buffer exists.
     */
    public void setSelectedLayer(int selectedLayer){
    	m_selectedLayer = selectedLayer;
        if(m_bufLayer!=null)
        	m_imgLayer[selectedLayer].getPixels(m_bufLayer, 0, m_cvsWidth, 0, 0, m_cvsWidth, m_cvsHeight);
    }

    public CanvasView(Context context, int canvasWidth, int canvasHeight) {
        super(context);
        this.context = context;
    	
    	m_cvsWidth = canvasWidth;
    	m_cvsHeight = canvasHeight;

    	srcRectAll.set(0,0,m_cvsWidth,m_cvsHeight);
    	
        createImages();
        // createImages must run first, because it fills m_imgTemp, m_bufTemp and the layer arrays
        // handed to the renderer.
        m_lineRdr = new LineRenderer(m_imgTemp, m_bufTemp, m_imgLayer[m_selectedLayer], m_bufLayer);
    	
        SurfaceHolder sh = getHolder();
        sh.addCallback(this);
    }
    
    public int getSurfaceWidth(){
    	return m_surWidth;
    }
    public int getSurfaceHeight(){
    	return m_surHeight;
    }
    public int getCanvasWidth(){
    	return m_cvsWidth;
    }

    public void setCanvasWidth(int width){
        m_cvsWidth = width;
    	srcRectAll.right = m_cvsWidth;
    	doUpdate();
    }

    public int getCanvasHeight(){
    	return m_cvsHeight;
    }

    public void setCanvasHeight(int height){
        m_cvsHeight = height;
    	srcRectAll.bottom = m_cvsHeight;
    	doUpdate();
    }

    public int getCanvasZoom(){
    	return m_cvsZoom;
    }
    public void setCanvasZoom(int zoom){
    	m_cvsZoom = zoom;
    	doUpdate();
    }

    public int getCanvasScaleWidth(){
    	// Example: width 1600 at zoom 512 gives 1600*512>>8 = 3200 screen pixels.
    	return m_cvsWidth * m_cvsZoom >> 8;
    }
    public int getCanvasScaleHeight(){
    	return m_cvsHeight * m_cvsZoom >> 8;
    }

    public void zoomIn(){
    	int old_z = m_cvsZoom;
        // Canvas point at the surface centre, in zoomed pixels; the scroll below keeps it fixed.
        int old_x = this.getScrollX() + m_surWidth / 2;
        int old_y = this.getScrollY() + m_surHeight / 2;

    	// At or below 256 the zoom doubles, and from 4096 up it also doubles. In between it grows
    	// by 256, rounded down to a multiple of 256, so 300 becomes 512 and 512 becomes 768.
    	if(m_cvsZoom <= 256)
    		m_cvsZoom = m_cvsZoom << 1;
    	else if(m_cvsZoom >= 4096)
    		m_cvsZoom = ( m_cvsZoom << 1 ) & 0xFFFFFF00;
    	else
    		m_cvsZoom = ( m_cvsZoom + 256 ) & 0xFFFFFF00;
    	// Puts a doubled small zoom back on the 256 grid: 200 doubles to 400 and becomes 384.
    	if( m_cvsZoom > 256 )
    		m_cvsZoom &= 0xFFFFFF00;
    	if( m_cvsZoom > 16384 )
    		m_cvsZoom = 16384;
    	if( m_cvsZoom < 16 )
    		m_cvsZoom = 16;

        // Scales the centre by new/old zoom and subtracts half the surface: going from 256 to 512
        // with scrollX 100 and width 800 gives old_x 500, so scrollX becomes 1000-400 = 600.
        this.scrollTo(m_cvsZoom * old_x / old_z - m_surWidth / 2, m_cvsZoom * old_y / old_z - m_surHeight / 2);
    	doUpdate();
    }
    public void zoomOut(){
    	int old_z = m_cvsZoom;
        int old_x = this.getScrollX() + m_surWidth / 2;
        int old_y = this.getScrollY() + m_surHeight / 2;

    	// Halves at or below 256 and above 4096, and otherwise steps down by 256 on the 256 grid:
    	// 4096 becomes 3840 and 512 becomes 256, while 16 halves to 8 and is clamped back to 16.
    	if(m_cvsZoom <= 256)
    		m_cvsZoom = m_cvsZoom >> 1;
    	else if(m_cvsZoom > 4096)
    		m_cvsZoom = ( m_cvsZoom >> 1 ) & 0xFFFFFF00;
    	else
    		m_cvsZoom = ( m_cvsZoom - 256 ) & 0xFFFFFF00;
    	if( m_cvsZoom > 16384 )
    		m_cvsZoom = 16384;
    	if( m_cvsZoom < 16 )
    		m_cvsZoom = 16;

        this.scrollTo(m_cvsZoom * old_x / old_z - m_surWidth / 2, m_cvsZoom * old_y / old_z - m_surHeight / 2);
    	doUpdate();
    }
    /**
     * Clamps to 16 to 16384 but keeps any value in between, off the 256 grid too, then recentres
     * the same way.
     */
    public void zoomSet(int value){
    	int i = value;
    	if(i>16384)i = 16384;
    	if(i<16)i = 16;
    	int old_z = m_cvsZoom;
        int old_x = this.getScrollX() + m_surWidth / 2;
        int old_y = this.getScrollY() + m_surHeight / 2;

    	m_cvsZoom = i;
        this.scrollTo(m_cvsZoom * old_x / old_z - m_surWidth / 2, m_cvsZoom * old_y / old_z - m_surHeight / 2);
    	doUpdate();
    }

    public void createImages(){
    	// Returns early when the checker already matches the canvas size, so existing layer pixels
    	// survive; a size change releases and rebuilds everything.
    	if(m_imgChecker!=null){
    		int h = m_imgChecker.getHeight();
    		int w = m_imgChecker.getWidth();
    		if( w != m_cvsWidth || h != m_cvsHeight )
    			releaseImages();
    		else
    			return;
    	}
    	int[] pixels = new int[m_cvsWidth*m_cvsHeight];
    	m_imgChecker = Bitmap.createBitmap(m_cvsWidth, m_cvsHeight, Bitmap.Config.ARGB_8888);
    	// Pixels pass through an int array, so what createCheckerImage writes into it reaches the
    	// bitmap through setPixels.
    	m_imgChecker.getPixels(pixels, 0, m_cvsWidth, 0, 0, m_cvsWidth, m_cvsHeight);
        createCheckerImage(pixels, m_cvsWidth, m_cvsHeight);
        m_imgChecker.setPixels(pixels, 0, m_cvsWidth, 0, 0, m_cvsWidth, m_cvsHeight);
    	m_imgTemp = Bitmap.createBitmap(m_cvsWidth, m_cvsHeight, Bitmap.Config.ARGB_8888);
    	m_bufTemp = new int[m_cvsWidth*m_cvsHeight];
        m_imgTemp.getPixels(m_bufTemp, 0, m_cvsWidth, 0, 0, m_cvsWidth, m_cvsHeight);
        createLayers();
    }
    public void releaseImages(){
    	if(m_imgChecker!=null){
    		m_imgChecker.recycle();
    	}
    	releaseLayers();
    }
    public void createLayers(){
    	// Old layers are recycled first. Only the layer at m_selectedLayer gets the int buffer, so
    	// m_selectedLayer must be below m_layers.
    	releaseLayers();
    	m_imgLayer = new Bitmap[m_layers];
    	
    	for(int i=0; i<m_layers; i++){
        	m_imgLayer[i] = Bitmap.createBitmap(m_cvsWidth, m_cvsHeight, Bitmap.Config.ARGB_8888);
        	if(i==m_selectedLayer){
        		m_bufLayer = new int[m_cvsWidth*m_cvsHeight];
            	m_imgLayer[i].getPixels(m_bufLayer, 0, m_cvsWidth, 0, 0, m_cvsWidth, m_cvsHeight);
        	}
    	}
    }
    public void releaseLayers(){
    	if(m_imgLayer!=null){
        	for(int i=0; i<m_imgLayer.length; i++){
        		if(m_imgLayer[i]!=null)
        			m_imgLayer[i].recycle();
        	}
        	m_bufLayer = null;
        	m_imgLayer = null;
        	m_bufLayer = null;
    	}
    }
    
    public void clearCanvas(){
        Canvas cvs;
    	// Drawing with PorterDuff CLEAR sets every pixel of each layer to fully transparent,
    	// whatever the color argument.
    	for(int i=m_layers-1; i>=0; i--){
    		cvs = new Canvas(m_imgLayer[i]);
    		cvs.drawColor(0, PorterDuff.Mode.CLEAR);
    	}
    	// The line renderer's buffer calls come after the clear, so they work on the emptied
    	// layers before the full redraw.
    	m_lineRdr.copyBmpToBuf();
    	m_lineRdr.clearTemporaryBuffer();
    	m_lineRdr.copyTmpBufToTmpBmp();
    	doUpdate();
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
    	// Set before the bitmap is replaced, so run() stops posting frames until the new one is
    	// ready.
    	isOffScreenLocked = true;
    	m_surWidth = width;
    	m_surHeight = height;
    	isOffScreenNull = true;
    	// A frame being posted holds lockObj, so the bitmap is not recycled under it.
    	synchronized(lockObj){
    		if(m_imgOffBuffer!=null)
    			m_imgOffBuffer.recycle();
    		m_imgOffBuffer = Bitmap.createBitmap(m_surWidth, m_surHeight, Bitmap.Config.ARGB_8888);
    		m_canvasOffBuffer = new Canvas(m_imgOffBuffer);
    	}
    	isOffScreenNull = false;
    	isOffScreenLocked = false;
        doUpdate();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	if(m_imgOffBuffer!=null)
    		m_imgOffBuffer.recycle();
    	// Uses the last known surface size, which is 1x1 until surfaceChanged reports the real
    	// one.
    	m_imgOffBuffer = Bitmap.createBitmap(m_surWidth, m_surHeight, Bitmap.Config.ARGB_8888);
        m_canvasOffBuffer = new Canvas(m_imgOffBuffer);
    	isOffScreenNull = false;
    	isOffScreenLocked = false;
        doUpdate();

        // isAttached must be true before the thread starts, or run() leaves its loop at once.
        isAttached = true;
    	m_drawThread = new Thread(this);
    	m_drawThread.start();
    }

    /**
     * Interrupting the thread ends run() through either InterruptedException branch; the join
     * waits for a frame being posted before the off-screen bitmap goes.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
 		isAttached = false;
 		m_drawThread.interrupt();
 		try { m_drawThread.join(); } catch (InterruptedException e) {}
 		m_drawThread = null;
    	isOffScreenNull = true;
 		m_imgOffBuffer = null;
    }
    
    protected void doDraw(Canvas canvas){
    	if(canvas!=null){
            int cvsScaleWidth = getCanvasScaleWidth();
            int cvsScaleHeight = getCanvasScaleHeight();
            int canvasPadX = -this.getScrollX(), canvasPadY = -this.getScrollY();
            // Bitmap filtering is on only when zoomed out below 1:1.
            paintOffscr.setFilterBitmap(m_cvsZoom<256);
	    	// A full redraw also paints the grey margins the scaled canvas leaves on each side of
	    	// the surface; a partial one touches only the updated canvas rectangle.
	    	if(updatedRect == null){
	    		paintOffscr.setColor(0xFF888888);
	            if(canvasPadX>0) canvas.drawRect(0,0,canvasPadX,m_surHeight,paintOffscr);
	            if(canvasPadY>0) canvas.drawRect(0,0,m_surWidth,canvasPadY,paintOffscr);
	            if(canvasPadX + cvsScaleWidth < m_surWidth)canvas.drawRect(canvasPadX + cvsScaleWidth, 0, m_surWidth, m_surHeight, paintOffscr);
	            if(canvasPadY + cvsScaleHeight < m_surHeight)canvas.drawRect(0, canvasPadY + cvsScaleHeight, m_surWidth, m_surHeight, paintOffscr);
	    		srcRect.set(srcRectAll);
	    	}
	    	else{
	    		srcRect.set(updatedRect);
	    	}
	        // Maps canvas coordinates to the surface: with zoom 512 and scrollX 100, a source left
	        // of 60 lands at 120-100 = 20.
	        dstRect.set((srcRect.left * m_cvsZoom >> 8) + canvasPadX,
	        		(srcRect.top * m_cvsZoom >> 8) + canvasPadY, 
	        		(srcRect.right * m_cvsZoom >> 8) + canvasPadX,
	        		(srcRect.bottom * m_cvsZoom >> 8) + canvasPadY);
            // Held while compositing, so run() never copies a half-drawn buffer and surfaceChanged
            // cannot swap the buffer mid-draw.
            synchronized (lockObj) {
		        canvas.drawBitmap(m_imgChecker, srcRect, dstRect, paintOffscr);
		    	// Layers are drawn from the highest index down, so layer 0 ends on top and the
		    	// temporary image sits just above the selected layer.
		    	for(int i=m_layers-1; i>=0; i--){
		            canvas.drawBitmap(m_imgLayer[i], srcRect, dstRect, paintOffscr);
		    		if(i==m_selectedLayer)
		    	        canvas.drawBitmap(m_imgTemp, srcRect, dstRect, paintOffscr);
		    	}
		        // Marks a pending frame and wakes run() only if it is waiting.
		        needRedraw  = true;
		        if(syncWaiting)lockObj.notifyAll();
            }
    	}    	
    }
    
    public void doUpdate(){
    	updatedRect = null;
    	// doDraw does nothing while the off-screen canvas is null, as before surfaceCreated.
    	doDraw(m_canvasOffBuffer);
    }
    
    public void doUpdate(Rect rect){
    	if(rect!=null){
    	    int canvasPadX = -this.getScrollX(), canvasPadY = -this.getScrollY();
    		// Visible canvas area is the surface bounds divided by zoom/256: scroll 600, zoom 512
    		// and width 800 give canvas x 300 to 700. Rects outside it skip drawing.
    		if(rect.intersects(-canvasPadX * 256/m_cvsZoom, -canvasPadY * 256/m_cvsZoom, (m_surWidth-canvasPadX) * 256/m_cvsZoom,(m_surHeight-canvasPadY) * 256/m_cvsZoom))
    		{
    			updatedRect = rect;
    	    	doDraw(m_canvasOffBuffer);
    			updatedRect = null;
    		}
    		// The rect is emptied whether or not it was drawn, so the caller's object comes back
    		// empty.
    		rect.setEmpty();
    	}
    	else{
	    	updatedRect = null;
	    	doDraw(m_canvasOffBuffer);
    	}
    }
    
    public void run() {
		SurfaceHolder holder = getHolder();
		long endTime = SystemClock.uptimeMillis(), nowTime = SystemClock.uptimeMillis();
		while(isAttached){
			// Loops without waiting while the off-screen bitmap is missing or being replaced.
			if(isOffScreenNull || isOffScreenLocked)
				continue;
			// Taken before the wait, so time spent waiting counts toward the frame interval.
			endTime = SystemClock.uptimeMillis();
			synchronized(lockObj){
				try {
					// Waits for doDraw's notify only when no frame is pending; a draw done in the
					// meantime is caught by the flag.
					if(!needRedraw){
						syncWaiting = true;
						lockObj.wait();
						syncWaiting = false;
					}

					int canvasPad;
					// lockObj stays held through the post, so doDraw blocks until the frame is on
					// screen.
					Canvas canvas = holder.lockCanvas();
					needRedraw = false;
					if(canvas!=null){
						canvas.drawBitmap(m_imgOffBuffer, 0, 0, paint);
						
						// Crosshair at a canvas coordinate scaled by zoom/256 and shifted by
						// scroll, drawn on the surface only and never into the off-screen bitmap.
						if (m_touchIndicator) {
	                        canvasPad = -this.getScrollX();
	                        paint.setColor(0xffff0000);
	                        canvas.drawLine(canvasPad + m_touchIndicatorX * m_cvsZoom / 256.0f, 0, canvasPad + m_touchIndicatorX * m_cvsZoom / 256.0f, m_surHeight, paint);
	                        canvasPad = -this.getScrollY();
	                        canvas.drawLine(0, canvasPad + m_touchIndicatorY * m_cvsZoom / 256.0f, m_surWidth, canvasPad + m_touchIndicatorY * m_cvsZoom / 256.0f, paint);
	                    }
						
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (InterruptedException e) {
					break;
				}
			}

			// keep the frame interval at about 32 ms
			nowTime = SystemClock.uptimeMillis();
			// Example: after 10 ms the thread sleeps 22 ms; after 40 ms it loops at once.
			if(nowTime - endTime >= 32)
				continue;
			try {
				Thread.sleep(32 - (nowTime - endTime));
			} catch (InterruptedException e) {
				break;
			}
		}
	}
 
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
        // Scrolling moves every pixel, so a full redraw follows; the scrollTo calls in the zoom
        // methods also land here.
        doUpdate();
	}
}
