/*
 * The two native passes of com.elvalia.lyrebirdlibrary.HdrLightHelper: the colour adjustment and
 * the plasma overlay. Pixels are read and written through the Java Bitmap methods getPixels and
 * setPixels, so no libjnigraphics is needed.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Reads all pixels of the bitmap as ARGB ints; NULL when the bitmap cannot be read. */
static jint *readPixels(JNIEnv *env, jobject bitmap, int *w, int *h, jintArray *array) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
    *array = (*env)->NewIntArray(env, *w * *h);
    if (*array == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           *array, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->GetIntArrayElements(env, *array, NULL);
}

/* Writes the pixels back into the bitmap with setPixels. */
static void writePixels(JNIEnv *env, jobject bitmap, int w, int h, jintArray array, jint *pixels) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
}

static float clampf(float v, float lo, float hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

static int channel(jint p, int i) {
    return (p >> (16 - 8 * i)) & 0xff;
}

static jint pack(jint argb, const float *c) {
    return (argb & 0xff000000) | ((int) (c[0] + 0.5f) << 16) | ((int) (c[1] + 0.5f) << 8) | (int) (c[2] + 0.5f);
}

/* Deterministic noise in -1..1 for a pixel position. */
static float noise(int x, int y) {
    unsigned int n = (unsigned int) x * 374761393u + (unsigned int) y * 668265263u;
    n = (n ^ (n >> 13)) * 1274126177u;
    n ^= n >> 16;
    return (n & 0xffff) / 32767.5f - 1.0f;
}

/* Rec. 601 luma of an RGB triple. */
static float luma(const float *c) {
    return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
}

/*
 * Adjusts the pixels inside the region x0..x1 by y0..y1 (end coordinates, clipped to the bitmap).
 * Order: sharpness, curves (per channel, then RGB), exposure, brightness, contrast, shadows and
 * highlights, saturation and vibrance, warmth, tint, fade, grain; the result is mixed with the
 * original by intensity. Ranges: contrast, brightness, shadows, highlights -100..100; exposure in
 * stops; saturation, vibrance, warmth, tint -1..1; sharpness 0..100; fade, grain, intensity 0..1.
 */
JNIEXPORT void JNICALL Java_com_elvalia_lyrebirdlibrary_HdrLightHelper_applyAdjustment(JNIEnv *env, jclass cls,
        jobject bitmap, jintArray curveR, jintArray curveG, jintArray curveB, jintArray curveRGB, jint contrast,
        jint brightness, jint shadows, jfloat highlights, jfloat exposure, jfloat vibrance, jfloat warmth, jfloat tint,
        jint sharpness, jfloat saturation, jfloat fade, jfloat grain, jint x0, jint y0, jint x1, jint y1,
        jfloat intensity) {
    int w, h, x, y, i;
    jintArray array;
    jint lut[3][256], lutRGB[256];
    jint *pixels = readPixels(env, bitmap, &w, &h, &array);
    if (pixels == NULL) return;
    (*env)->GetIntArrayRegion(env, curveR, 0, 256, lut[0]);
    (*env)->GetIntArrayRegion(env, curveG, 0, 256, lut[1]);
    (*env)->GetIntArrayRegion(env, curveB, 0, 256, lut[2]);
    (*env)->GetIntArrayRegion(env, curveRGB, 0, 256, lutRGB);
    jint *src = malloc(sizeof(jint) * w * h);
    memcpy(src, pixels, sizeof(jint) * w * h);
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > w) x1 = w;
    if (y1 > h) y1 = h;
    float gain = powf(2.0f, exposure), stretch = (100 + contrast) / 100.0f, sharpen = sharpness / 50.0f;
    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            jint p = src[y * w + x];
            float c[3], orig[3];
            for (i = 0; i < 3; i++) {
                orig[i] = channel(p, i);
                c[i] = orig[i];
                if (sharpen > 0) {
                    float around = channel(src[y * w + (x > 0 ? x - 1 : x)], i) + channel(src[y * w + (x < w - 1 ? x + 1 : x)], i)
                            + channel(src[(y > 0 ? y - 1 : y) * w + x], i) + channel(src[(y < h - 1 ? y + 1 : y) * w + x], i);
                    c[i] += sharpen * (c[i] - around / 4.0f);
                }
                c[i] = lutRGB[lut[i][(int) clampf(c[i] + 0.5f, 0, 255)] & 0xff];
                c[i] = ((c[i] * gain + brightness) - 128.0f) * stretch + 128.0f;
            }
            float l = clampf(luma(c) / 255.0f, 0, 1);
            float lift = 1.28f * (shadows * (1 - l) * (1 - l) + highlights * l * l);
            float top = fmaxf(c[0], fmaxf(c[1], c[2])), bottom = fminf(c[0], fminf(c[1], c[2]));
            float satGain = (1 + saturation) * (1 + vibrance * (1 - clampf((top - bottom) / 255.0f, 0, 1)));
            float lum = luma(c) + lift, grainShift = grain * 48.0f * noise(x, y);
            for (i = 0; i < 3; i++) {
                c[i] = lum + (c[i] + lift - lum) * satGain;
            }
            c[0] += 40.0f * warmth + 20.0f * tint;
            c[1] -= 40.0f * tint;
            c[2] += -40.0f * warmth + 20.0f * tint;
            for (i = 0; i < 3; i++) {
                c[i] += fade * (128.0f - c[i]) * 0.5f + grainShift;
                c[i] = clampf(orig[i] + (clampf(c[i], 0, 255) - orig[i]) * intensity, 0, 255);
            }
            pixels[y * w + x] = pack(p, c);
        }
    }
    free(src);
    writePixels(env, bitmap, w, h, array, pixels);
}

/* Fully saturated, full value colour of a hue in degrees, scaled by saturation towards white. */
static void hueColor(float hue, float sat, float *out) {
    float hh = fmodf(fmodf(hue, 360.0f) + 360.0f, 360.0f) / 60.0f;
    float f = hh - floorf(hh), rgb[6][3] = {{1, f, 0}, {1 - f, 1, 0}, {0, 1, f}, {0, 1 - f, 1}, {f, 0, 1}, {1, 0, 1 - f}};
    int i, k = (int) hh % 6;
    for (i = 0; i < 3; i++) out[i] = 1 - sat + sat * rgb[k][i];
}

/*
 * Blends a procedural pattern over the bitmap. Mode 1: plasma waves whose wavelength is plasmaSize
 * percent of the larger side, their hue running 120 degrees from plasmaHue. Mode 2: a radial
 * falloff, 1 in the centre and 1 - plasmaScale in the corners (a vignette when multiplied).
 * plasmaScale scales the pattern's swing; the pattern colour is the hue colour (at
 * plasmaSaturation) times plasmaColor times the pattern value. Blend modes: 0 normal, 1 multiply,
 * 2 screen, 3 overlay. Mode 0 or opacity 0 leaves the bitmap as it is.
 */
JNIEXPORT void JNICALL Java_com_elvalia_lyrebirdlibrary_HdrLightHelper_renderPlasma2(JNIEnv *env, jclass cls,
        jobject bitmap, jint plasmaMode, jint plasmaSize, jfloat plasmaScale, jfloat plasmaOpacity,
        jint plasmaBlendMode, jfloat plasmaHue, jfloat plasmaSaturation, jint plasmaColor) {
    int w, h, x, y, i;
    jintArray array;
    if (plasmaMode == 0 || plasmaOpacity <= 0) return;
    jint *pixels = readPixels(env, bitmap, &w, &h, &array);
    if (pixels == NULL) return;
    float wave = (plasmaSize > 0 ? plasmaSize : 50) / 100.0f * (w > h ? w : h) / 6.2831853f;
    float tone[3] = {channel(plasmaColor, 0) / 255.0f, channel(plasmaColor, 1) / 255.0f, channel(plasmaColor, 2) / 255.0f};
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            float v, hue[3], c[3];
            if (plasmaMode == 1) {
                v = 0.5f + 0.125f * plasmaScale * (sinf(x / wave) + sinf(y / wave) + sinf((x + y) / (2 * wave))
                        + sinf(sqrtf((float) x * x + (float) y * y) / wave));
            } else {
                float dx = (x - w / 2.0f) / (w / 2.0f), dy = (y - h / 2.0f) / (h / 2.0f);
                v = 1 - plasmaScale * (dx * dx + dy * dy) / 2;
            }
            v = clampf(v, 0, 1);
            hueColor(plasmaHue + (plasmaMode == 1 ? 120.0f * v : 0), plasmaSaturation, hue);
            jint p = pixels[y * w + x];
            for (i = 0; i < 3; i++) {
                float base = channel(p, i), top = 255.0f * hue[i] * tone[i] * v, mixed;
                if (plasmaBlendMode == 1) mixed = base * top / 255.0f;
                else if (plasmaBlendMode == 2) mixed = 255.0f - (255.0f - base) * (255.0f - top) / 255.0f;
                else if (plasmaBlendMode == 3) mixed = base < 128 ? 2 * base * top / 255.0f : 255.0f - 2 * (255.0f - base) * (255.0f - top) / 255.0f;
                else mixed = top;
                c[i] = clampf(base + (mixed - base) * plasmaOpacity, 0, 255);
            }
            pixels[y * w + x] = pack(p, c);
        }
    }
    writePixels(env, bitmap, w, h, array, pixels);
}
