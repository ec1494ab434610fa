/*
 * Fits a natural cubic spline through samples spaced one unit apart in t and evaluates it per
 * segment. init must run before calc, calc2 or calcV, and the coefficient arrays hold at most
 * MAX_SPLINE+1 = 4 samples.
 */
package jp.bririnor.piyopainter;

public final class Spline
{
	public static final int MAX_SPLINE = 3;

	public float a[] = new float[MAX_SPLINE + 1];
	public float b[] = new float[MAX_SPLINE + 1];
	public float c[] = new float[MAX_SPLINE + 1];
	public float d[] = new float[MAX_SPLINE + 1];
	public float w[] = new float[MAX_SPLINE + 1];
	public int num;

	public Spline()
	{
		// 全ての値を初期化
		for(int i=0; i < MAX_SPLINE; i++)
		{
			a[i] = 0;
			b[i] = 0;
			c[i] = 0;
			d[i] = 0;
			w[i] = 0;
		}
		num = 0;
	}

	public void init(float sp[], int spnum)
	{
		// 係数を算出
		// y = d(t^3) + c(t^2) + bt + a

		num = spnum - 1;		// 配列分だけループ
		// num is the segment count, so spnum samples give spnum-1 segments.
		for(int i=0; i <= num; i++)
			a[i] = sp[i];

		// 2次の係数を三重対角の連立方程式で算出(両端は0)
		c[0] = c[num] = 0;
		for(int i=1; i < num; i++)
			c[i] = 3 * (a[i-1] - 2 * a[i] + a[i+1]);

		// Forward elimination of the tridiagonal system with 4 on the diagonal and 1 beside it;
		// the loop that follows back-substitutes.
		for(int i=1; i < num; i++)
		{
			w[0] = 0;
			float tmp = 4 - w[i-1];
			c[i] = (c[i] - c[i - 1]) / tmp;
			w[i] = 1 / tmp;
		}
		for(int i=num-1; i > 0; i--)
		{
			c[i] = c[i] - c[i+1] * w[i];
		}
		b[num] = d[num] = 0;
		for (int i=0; i < num; i++)
		{
			d[i] = (c[i + 1] - c[i]) / 3;
			b[i] = a[i+1] - a[i] - c[i] - d[i];
		}
	}
	public float calc(float t)
	{
		int	i = (int)t;

		// 範囲外の区間は端の区間に丸める
		if(i < 0)
			i = 0;
		else if(i >= num)
			i = num-1;

		// 各場所の傾きを考慮した数値を生成
		t -= i;
		return a[i] + (b[i] + (c[i] + d[i] * t) * t) * t;
	}
	public float calc2(int i, float t){ return a[i] + (b[i] + (c[i] + d[i] * t) * t) * t; }
	/**
	 * Derivative with respect to t within segment i, with no clamping of i.
	 */
	public float calcV(int i, float t){ return b[i] + (2 * c[i] + 3 * d[i] * t) * t; }
}
