/*
 * Holds a brush's settings and a ten-slot history of smoothed stroke samples. setPoint seeds every
 * slot with one sample. Each later pushNewPoint shifts the history one slot older and stores, at
 * index 0, a weighted average of recent smoothed samples and the new raw one. The shape, quality
 * and type fields take the constant values declared below.
 */
package jp.bririnor.piyopainter;

public final class BrushStatus {
	/**
	 * Smoothing window: slots 1 to correctionBufferLen-1 of the shifted history plus the new
	 * sample, which counts correctionBufferWeight times.
	 */
	public int correctionBufferLen = 3;
	public int correctionBufferWeight = 1;
	public boolean down = false;
	/**
	 * Index 0 holds the newest smoothed sample and higher indices hold older ones; x, y and
	 * pressure stay index-aligned.
	 */
	public float[] x = new float[POINT_BUFFER_LEN];
	public float[] y = new float[POINT_BUFFER_LEN];
	public float[] pressure = new float[POINT_BUFFER_LEN];
	public static final int POINT_BUFFER_LEN = 10;
	public int b1xE = 0, b1yE = 0;
	public float width = 10;
	public float widthE = 24;
	public int a = 255;
	public int aE = 255;
	public int aOW = 16;
	public int r = 0, g = 0, b = 0;
	public int p2w = 1;
	public int p2a = 0;
	public int p2wE = 0;
	public int p2aE = 1;
	public int quality = BrushStatus.QUALITY_AUTO;
	public int shape = BrushStatus.SHAPE_CIRCLE;
	public int type = BrushStatus.TYPE_SOLIDPEN;
	public boolean emode = false;

	/**
	 * Fills every slot with one sample, so the following averages start from it rather than from
	 * an earlier stroke.
	 */
	public void setPoint(float x, float y, float pressure){
		for(int i=0; i<POINT_BUFFER_LEN; i++){
			this.x[i] = x;
			this.y[i] = y;
			this.pressure[i] = pressure;
		}
	}

	public void pushNewPoint(float x, float y, float pressure){
		float sum_x = 0, sum_y = 0, sum_pressure = 0;
		// Shifting from the end downward copies each value before it is overwritten; slots below
		// correctionBufferLen are summed after they receive their shifted value.
		for(int i=POINT_BUFFER_LEN-1; i>0; i--){
			this.x[i] = this.x[i-1];
			this.y[i] = this.y[i-1];
			this.pressure[i] = this.pressure[i-1];
			if( i < correctionBufferLen ) {
				sum_x += this.x[i];
				sum_y += this.y[i];
				sum_pressure += this.pressure[i];
			}
		}
		// Example with defaults 3 and 1: old x[0]=10 and x[1]=4 shift to slots 1 and 2, and a new
		// x of 1 gives (10+4+1)/3 = 5. The divisor is the number of summed slots plus the weight.
		this.x[0] = (sum_x + x * correctionBufferWeight) / (correctionBufferLen-1+correctionBufferWeight);
		this.y[0] = (sum_y + y * correctionBufferWeight) / (correctionBufferLen-1+correctionBufferWeight);
		this.pressure[0] = (sum_pressure + pressure * correctionBufferWeight) / (correctionBufferLen-1+correctionBufferWeight);
	}

	//BRUSH QUALITY
	public static final int QUALITY_AUTO = -1;
	public static final int QUALITY_PIXEL = 0;
	public static final int QUALITY_LOW= 1;
	public static final int QUALITY_MIDDLE = 4;
	public static final int QUALITY_HIGH = 8;
	public static final int QUALITY_BEST = 16;

	// BRUSH SHAPE
	public static final int SHAPE_RECT = 0;
	/**
	 * Each _ALPHA shape equals its base shape plus one.
	 */
	public static final int SHAPE_RECT_ALPHA = 1;
	public static final int SHAPE_CIRCLE = 16;
	public static final int SHAPE_CIRCLE_ALPHA = 17;
	public static final int SHAPE_O_RECT = 32;
	public static final int SHAPE_O_CIRCLE = 48;
	
	// BRUSH MODE
	public static final int TYPE_SOLIDPEN = 0;
	public static final int TYPE_SOLIDERASER = 1;
	public static final int TYPE_GETCOLOR = 2;
	public static final int TYPE_LINE = 3;
	public static final int TYPE_DRAWRECT = 4;
	public static final int TYPE_FILLRECT = 5;
	public static final int TYPE_ERASERECT = 6;
	public static final int TYPE_SELECT = 7;
	public static final int TYPE_FILL = 8;
	
}
