// ぴよペインターのネイティブライブラリ
// The checker image behind the layers (CanvasView.createCheckerImage) and the native twin of
// LineRenderer's Java line drawing (drawLine, pSet and pReset), following its float maths step by
// step so that both paths paint the same pixels.
#include <jni.h>
#include <stdint.h>
#include <cmath>

namespace {

// The same-pixel skip of the overwrite pen and the eraser; the Java path keeps it in
// BrushStatus.b1xE / b1yE.
int g_b1x = 0, g_b1y = 0;

struct Pen {
	uint32_t *buf;
	int width, height, shape, quality;
	uint32_t rgb;
};

// Sub-sample coverage: a square, a circle count, a circle weighted towards the centre (pSet) and
// the same with each sample floored (pReset).
enum { COVER_SQUARE, COVER_CIRCLE, COVER_WEIGHT, COVER_WEIGHT_FLOOR };

float cover(int kind, int quality, float penr, float cx, float cy, int px, int py) {
	int qinc = 256 / (quality * quality);
	float qshift = 0.5f / quality, penr2 = penr * penr, sum = 0;
	for (int j = 0; j < quality; j++) {
		for (int i = 0; i < quality; i++) {
			float tx = (float)i / quality - qshift + (float)px - cx;
			float ty = (float)j / quality - qshift + (float)py - cy;
			if (kind == COVER_SQUARE) {
				if (-penr < tx && tx < penr && -penr < ty && ty < penr)
					sum += qinc;
				continue;
			}
			float elr2 = tx * tx + ty * ty;
			if (elr2 < penr2) {
				if (kind == COVER_CIRCLE)
					sum += qinc;
				else if (kind == COVER_WEIGHT)
					sum += qinc * (penr2 - elr2) / penr2;
				else
					sum += std::floor(qinc * (penr2 - elr2) / penr2);
			}
		}
	}
	return sum;
}

// Raises a pixel's alpha to ba in the pen's colour; in overwrite mode a pixel already at ba or
// above adds ba instead, up to 255.
void blend(uint32_t *d, int ba, bool overwrite, uint32_t rgb) {
	int dba = *d >> 24;
	if (dba < ba) {
		*d = ((uint32_t)ba << 24) | rgb;
	} else if (overwrite) {
		if (dba > 255 - ba)
			*d |= 0xff000000u;
		else
			*d += (uint32_t)ba << 24;
		*d = (*d & 0xff000000u) | rgb;
	}
}

int autoQuality(int shape, bool overwrite, float w) {
	if (w < 1) return 16;
	if (w < 3) return 8;
	if (w < (overwrite ? 16 : 24)) return 4;
	return (overwrite || shape == 17) ? 1 : 4;
}

// The same-pixel skip: true when the dab falls on the pixel of the last one, else that pixel is
// remembered.
bool samePixel(float dstx, float dsty) {
	if (g_b1x == (int)dstx && g_b1y == (int)dsty)
		return true;
	g_b1x = (int)dstx;
	g_b1y = (int)dsty;
	return false;
}

// Picks the quality (qtmp keeps 0, which snaps the dab to whole pixels with odd widths centred on
// a pixel); false when the dab has no width.
bool prepare(int shape, bool overwrite, int &quality, int &qtmp, float &dstx, float &dsty, float &w) {
	qtmp = quality = quality == -1 ? autoQuality(shape, overwrite, w) : quality;
	if (qtmp == 0) {
		dstx = (int)dstx;
		dsty = (int)dsty;
		w = (int)w;
		if (w < 1)
			w = 1;
		if (std::fmod(w, 2.0f) == 1) {
			dstx += 0.5;
			dsty += 0.5;
		}
	}
	if (w <= 0)
		return false;
	if (quality < 1)
		quality = 1;
	return true;
}

void pSet(const Pen &p, float dstx, float dsty, int a, float w) {
	if (w == 0)
		return;
	bool overwrite = (p.shape & 0x20) == 0x20;
	if (overwrite && samePixel(dstx, dsty))
		return;
	int quality = p.quality, qtmp;
	if (!prepare(p.shape, overwrite, quality, qtmp, dstx, dsty, w))
		return;
	float penr = w / 2;
	int sx = (int)(dstx - penr), sy = (int)(dsty - penr), sxt = sx, syt = sy;
	int ex = sx + (int)std::ceil(1 + w), ey = sy + (int)std::ceil(1 + w);
	float cx = dstx - sx, cy = dsty - sy;
	if (qtmp == 0) {
		if ((p.shape & 0xfffffff0) == 0) {
			ex = (int)(sx + w);
			ey = (int)(sy + w);
		} else {
			ex++;
			ey++;
		}
	} else if (w < 1) {
		ex = sx + 2;
		ey = sy + 2;
	}
	if (sx < 0) sx = 0;
	if (sy < 0) sy = 0;
	if (ex > p.width) ex = p.width;
	if (ey > p.height) ey = p.height;
	if (ex - sx < 1 || ey - sy < 1)
		return;

	if (qtmp == 0 && w <= 1) {
		uint32_t *d = p.buf + p.width * sy + sx;
		if ((int)(*d >> 24) < a)
			*d = ((uint32_t)a << 24) | p.rgb;
		return;
	}
	int sh = p.shape & 0x1f;
	if (sh != 17 && w <= 1 && quality >= 4) {
		// 小さい筆: the dab is shared out over the 2x2 pixels around the corner at (sxt+1, syt+1).
		float dx = dstx - (sxt + 1), dy = dsty - (syt + 1);
		float fx[2] = { penr - dx, penr + dx }, fy[2] = { penr - dy, penr + dy };
		if (dx <= -penr) { fx[0] = w; fx[1] = 0; }
		else if (dx >= penr) { fx[0] = 0; fx[1] = w; }
		if (dy <= -penr) { fy[0] = w; fy[1] = 0; }
		else if (dy >= penr) { fy[0] = 0; fy[1] = w; }
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 2; i++) {
				int x = sxt + i, y = syt + j;
				if (fx[i] == 0 || fy[j] == 0 || x < 0 || y < 0 || x >= p.width || y >= p.height)
					continue;
				blend(p.buf + p.width * y + x, (int)(a * fx[i] * fy[j] * 0.786), overwrite, p.rgb);
			}
		}
		return;
	}
	int kind = (sh == 0 && w > 1) ? COVER_SQUARE : sh == 17 ? COVER_WEIGHT : COVER_CIRCLE;
	for (int y = sy; y < ey; y++) {
		for (int x = sx; x < ex; x++) {
			uint32_t *d = p.buf + p.width * y + x;
			int dba = *d >> 24;
			if (overwrite ? dba < 255 : dba < a) {
				float t = cover(kind, quality, penr, cx, cy, x - sxt, y - syt);
				int ba = kind == COVER_WEIGHT ? (int)((float)a * t) / 256 : (a * (int)t) >> 8;
				blend(d, ba, overwrite, p.rgb);
			}
		}
	}
}

void pReset(const Pen &p, float dstx, float dsty, int a, float w) {
	if (samePixel(dstx, dsty))
		return;
	int shape = p.shape & ~0x20;
	int quality = p.quality, qtmp;
	if (!prepare(shape, false, quality, qtmp, dstx, dsty, w))
		return;
	float penr = w / 2;
	int sx = (int)(dstx - penr), sy = (int)(dsty - penr), sxt = sx, syt = sy;
	int ex = (int)(dstx + penr + 1) + 1, ey = (int)(dsty + penr + 1) + 1;
	float cx = dstx - sx, cy = dsty - sy;
	if (qtmp == 0 && (shape & 0xfffffff0) == 0) {
		ex = (int)(sx + w);
		ey = (int)(sy + w);
	}
	if (sx < 0) sx = 0;
	if (sy < 0) sy = 0;
	if (ex > p.width) ex = p.width;
	if (ey > p.height) ey = p.height;
	if (shape != 0 && shape != 16 && shape != 17)
		return;
	int kind = shape == 0 ? COVER_SQUARE : shape == 16 ? COVER_CIRCLE : COVER_WEIGHT_FLOOR;
	for (int y = sy; y < ey; y++) {
		for (int x = sx; x < ex; x++) {
			uint32_t *d = p.buf + p.width * y + x;
			int da = (*d >> 24) & 0xff;
			if (da > 0) {
				int ba = da - ((a * (int)cover(kind, quality, penr, cx, cy, x - sxt, y - syt)) >> 8);
				if (ba < 0)
					ba = 0;
				*d = (*d & 0x00ffffffu) | ((uint32_t)ba << 24);
			}
		}
	}
}

// The middle segment (samples 1 to 2) of the natural cubic spline through three samples, as
// Spline.init and Spline.calc2(1, t) compute it.
float spline(const float *s, float t) {
	float c = 3 * (s[0] - 2 * s[1] + s[2]) / 4;
	float d = (0.0f - c) / 3;
	float b = s[2] - s[1] - c - d;
	return s[1] + (b + (c + d * t) * t) * t;
}

} // namespace

extern "C" JNIEXPORT jint JNICALL
Java_jp_bririnor_piyopainter_CanvasView_createCheckerImage(JNIEnv *env, jobject, jintArray pixels, jint width, jint height) {
	// 透明部分に見える市松模様(16ピクセル角、明るい灰色2色)
	jint *px = env->GetIntArrayElements(pixels, nullptr);
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
			px[y * width + x] = (((x >> 4) + (y >> 4)) & 1) ? 0xFFCCCCCC : 0xFFEEEEEE;
	env->ReleaseIntArrayElements(pixels, px, 0);
	return 0;
}

extern "C" JNIEXPORT jint JNICALL
Java_jp_bririnor_piyopainter_LineRenderer_jniDrawLine(JNIEnv *env, jobject, jintArray bufarray, jint width, jint height,
		jobject updated, jfloatArray xs, jfloatArray ys, jfloatArray pors, jint shape, jint type, jint quality,
		jboolean emode, jint p2w, jint p2a, jfloat w, jint alpha, jint r, jint g, jint b) {
	// Newest sample first, as in BrushStatus.
	float x[3], y[3], por[3];
	env->GetFloatArrayRegion(xs, 0, 3, x);
	env->GetFloatArrayRegion(ys, 0, 3, y);
	env->GetFloatArrayRegion(pors, 0, 3, por);
	jclass rc = env->GetObjectClass(updated);
	jfieldID fid[4] = { env->GetFieldID(rc, "left", "I"), env->GetFieldID(rc, "top", "I"),
			env->GetFieldID(rc, "right", "I"), env->GetFieldID(rc, "bottom", "I") };
	int rect[4];
	for (int i = 0; i < 4; i++)
		rect[i] = env->GetIntField(updated, fid[i]);

	float oldX = x[1], oldY = y[1], newX = x[0], newY = y[0];
	if (rect[0] >= rect[2] || rect[1] >= rect[3]) {
		rect[0] = oldX < newX ? (int)oldX : (int)newX;
		rect[2] = oldX < newX ? (int)(newX + 1) : (int)(oldX + 1);
		rect[1] = oldY < newY ? (int)oldY : (int)newY;
		rect[3] = oldY < newY ? (int)(newY + 1) : (int)(oldY + 1);
	}

	Pen pen = { nullptr, width, height, shape, quality, (uint32_t)((r << 16) | (g << 8) | b) };
	pen.buf = (uint32_t *)env->GetPrimitiveArrayCritical(bufarray, nullptr);
	auto dab = [&](float px, float py, float pr) {
		float wt = p2w != 0 ? w * pr : w;
		int at = p2a != 0 ? (int)(alpha * pr) : alpha;
		if (emode)
			pReset(pen, px, py, at, wt);
		else
			pSet(pen, px, py, at, wt);
		int box[4] = { (int)(px - wt), (int)(py - wt), (int)(px + wt + 1), (int)(py + wt + 1) };
		for (int i = 0; i < 2; i++) {
			if (box[i] < rect[i]) rect[i] = box[i];
			if (box[i + 2] > rect[i + 2]) rect[i + 2] = box[i + 2];
		}
	};

	float dx = newX - oldX, dy = newY - oldY;
	float dxa = std::fabs(dx), dya = std::fabs(dy);
	if (dxa == 0 && dya == 0) {
		dab(newX, newY, por[0]);
	} else {
		float divcnt = dxa + dya;
		float minp = por[1] < por[0] ? por[1] : por[0];
		float minw = p2w != 0 ? w * minp : w;
		if (minw <= 1.0) {
			divcnt *= 3;
		} else if (minw <= 2.0) {
			divcnt *= 2;
		} else if (minw <= 8.0) {
		} else if (minw <= 12.0 && emode) {
			divcnt /= 2;
		} else if (shape != 0) {
			if ((shape & 0x20) == 0x20) {
				if (minw > 32)
					divcnt /= 3;
				else if (minw > 24)
					divcnt /= 2;
			} else if (shape == 16 && emode) {
				divcnt = (float)std::ceil((double)divcnt / std::floor((double)(minw / 12.0f)));
			} else {
				divcnt = (float)std::ceil((double)divcnt / std::floor((double)(minw / 6.0f)));
			}
		}
		bool curve = (x[1] != x[2] || y[1] != y[2])
				&& ((x[1] - x[2]) * (x[0] - x[1]) + (y[1] - y[2]) * (y[0] - y[1])) > 0
				&& (shape & 0x20) != 0x20;
		float sx[3] = { x[2], x[1], x[0] }, sy[3] = { y[2], y[1], y[0] };
		for (int i = 0; i <= divcnt; i++) {
			float inc = (float)i / divcnt;
			float pr = por[1] + (por[0] - por[1]) * i / divcnt;
			if (curve)
				dab(spline(sx, inc), spline(sy, inc), pr);
			else
				dab(oldX + inc * dx, oldY + inc * dy, pr);
		}
	}
	env->ReleasePrimitiveArrayCritical(bufarray, pen.buf, 0);

	// within area of canvas
	int limit[4] = { width, height, width, height };
	for (int i = 0; i < 4; i++) {
		if (rect[i] < 0) rect[i] = 0;
		if (rect[i] > limit[i]) rect[i] = limit[i];
		env->SetIntField(updated, fid[i], rect[i]);
	}
	return 0;
}
