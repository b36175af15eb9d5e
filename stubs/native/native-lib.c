/*
 * Stand-in for the native library `native-lib` (the natives of com.valdelix.macrochip.sdk.JNIManage).
 * A hand-gesture detector and an object tracker cannot be had here: these are plain, deterministic
 * rules that compute from the frame (planar I420, only the luma plane is read).
 *
 * Gesture marker (detectorHand, detectorHandByPath, checkPeople, checkPeopleByImage):
 *   The model file named by initHandFilePath (read on first use, dropped by unLoadDetectorHand)
 *   holds three integers "x y size": a square in 1280x720 frame units, scaled to the frame's own
 *   size. The top quarter of the square is the marker's white bar: unless every sampled pixel in
 *   its upper 3/4 has luma >= 160 (mean >= 200), no hand (-1). The square below the bar (a margin
 *   of 1/8 left out) is one grey level L, every sampled pixel within 24 of the mean, and the gesture
 *   is L / 40: 0 record, 1 photo, 2 up, 3 down, 4 left, 5 right (drawn at 40 x gesture + 20, which
 *   holds in full and in studio range). Not one level, or above 5: -3. No model read: -3.
 *   checkPeople reports the marker as the person found: size[0] = 4 and tmps = {x, y, w, h}, or
 *   size[0] = 0. The ...ByPath/ByImage forms read a binary PGM (P5, 8 bit) whose grey is the luma.
 * Tracker (setYUVData, cancelFollow, getLoseValue, getCurrentScaleFactor):
 *   After cancelFollow (or at first) setYUVData takes selection = {x, y, w, h} and keeps
 *   the mean luma of its 16x16 grid of cells as the template. On each later frame it searches the
 *   block of the same grid whose cells differ least from the template (mean absolute difference):
 *   centres within width/20 of the last centre, every 4 pixels then every pixel around the best,
 *   at the last scale and 5 % smaller and larger. rect gets {left, top, width, height}; the lose
 *   value is that difference / 255, the scale factor the block's size over the selection's.
 *   rotate reads the frame turned by 180 degrees. false: the selection is not inside the frame.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <math.h>

#define G 16

typedef struct { const unsigned char *y; int w, h, rot; } Luma;

static int px(const Luma *l, int x, int y) {
    return l->rot ? l->y[(l->h - 1 - y) * l->w + (l->w - 1 - x)] : l->y[y * l->w + x];
}

/* ---------------------------------------------------------------- gesture marker */

static int model[3], modelRead = 0;
static char modelPath[1024];

/* The model is read from its path on first use; unLoadDetectorHand drops it, the path stays. */
static int loadModel(void) {
    FILE *f;
    if (modelRead || !modelPath[0] || !(f = fopen(modelPath, "r"))) return modelRead;
    modelRead = fscanf(f, "%d %d %d", &model[0], &model[1], &model[2]) == 3;
    fclose(f);
    return modelRead;
}

static void markerRect(int w, int h, int r[4]) {
    r[0] = model[0] * w / 1280; r[1] = model[1] * h / 720;
    r[2] = model[2] * w / 1280; r[3] = model[2] * h / 720;
}

static int detect(const Luma *l) {
    int r[4], x, y, n = 0, lo = 255, hi = 0;
    long sum = 0;
    if (!loadModel()) return -3;
    markerRect(l->w, l->h, r);
    if (r[2] < 8 || r[3] < 8 || r[0] + r[2] > l->w || r[1] + r[3] > l->h) return -3;
    for (y = r[1]; y < r[1] + r[3] / 4 - r[3] / 16; y += 2)
        for (x = r[0]; x < r[0] + r[2]; x += 2) {
            int v = px(l, x, y);
            if (v < 160) return -1;
            sum += v; n++;
        }
    if (sum < 200L * n) return -1;
    sum = 0; n = 0;
    for (y = r[1] + r[3] / 4 + r[3] / 8; y < r[1] + r[3] - r[3] / 8; y += 2)
        for (x = r[0] + r[2] / 8; x < r[0] + r[2] - r[2] / 8; x += 2) {
            int v = px(l, x, y);
            if (v < lo) lo = v;
            if (v > hi) hi = v;
            sum += v; n++;
        }
    if (n == 0 || hi - sum / n > 24 || sum / n - lo > 24 || sum / n / 40 > 5) return -3;
    return (int) (sum / n / 40);
}

static void people(const Luma *l, JNIEnv *env, jintArray size, jintArray tmps) {
    int r[4], found = detect(l) >= 0;
    jint count = found ? 4 : 0;
    if (found) {
        markerRect(l->w, l->h, r);
        jint out[4] = {r[0], r[1], r[2], r[3]};
        (*env)->SetIntArrayRegion(env, tmps, 0, 4, out);
    }
    (*env)->SetIntArrayRegion(env, size, 0, 1, &count);
}

/* Reads a binary PGM into l (its pixels malloc'ed); 0 when the file is not one. */
static int readPgm(JNIEnv *env, jstring path, Luma *l) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    int max = 0, ok = 0;
    unsigned char *buf = NULL;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    if (fscanf(f, "P5 %d %d %d", &l->w, &l->h, &max) == 3 && max == 255 && l->w > 0 && l->h > 0 && fgetc(f) != EOF) {
        buf = malloc((size_t) l->w * l->h);
        ok = buf && fread(buf, 1, (size_t) l->w * l->h, f) == (size_t) l->w * l->h;
    }
    fclose(f);
    if (!ok) { free(buf); return 0; }
    l->y = buf; l->rot = 0;
    return 1;
}

/* ---------------------------------------------------------------- tracker */

static float tmpl[G * G], scale = 1, lose = 0;
static int following = 0, w0, h0, cx, cy;
static long *integ = NULL;
static size_t integSize = 0;

static void integral(const Luma *l) {
    int x, y, W = l->w + 1;
    size_t need = (size_t) W * (l->h + 1);
    if (need > integSize) { free(integ); integ = malloc(need * sizeof(long)); integSize = need; }
    for (x = 0; x < W; x++) integ[x] = 0;
    for (y = 1; y <= l->h; y++) {
        long row = 0;
        integ[(size_t) y * W] = 0;
        for (x = 1; x < W; x++) {
            row += px(l, x - 1, y - 1);
            integ[(size_t) y * W + x] = integ[(size_t) (y - 1) * W + x] + row;
        }
    }
}

static float cellMean(int W, int x0, int y0, int x1, int y1) {
    long s = integ[(size_t) y1 * W + x1] - integ[(size_t) y0 * W + x1] - integ[(size_t) y1 * W + x0] + integ[(size_t) y0 * W + x0];
    return (float) s / ((x1 - x0) * (y1 - y0));
}

/* Mean absolute difference of the block x, y, w, h from the template, or the cells' means into it. */
static float block(const Luma *l, int x, int y, int w, int h, float *into) {
    int i, j, W = l->w + 1;
    float d = 0;
    for (j = 0; j < G; j++)
        for (i = 0; i < G; i++) {
            float m = cellMean(W, x + i * w / G, y + j * h / G, x + (i + 1) * w / G, y + (j + 1) * h / G);
            if (into) into[j * G + i] = m; else d += fabsf(m - tmpl[j * G + i]);
        }
    return d / (G * G);
}

static void search(const Luma *l, float s, int range, int step, float *best, int res[4], float *bestScale) {
    int w = (int) (w0 * s + 0.5f), h = (int) (h0 * s + 0.5f), x, y;
    if (w < G || h < G || w > l->w || h > l->h) return;
    for (y = cy - range; y <= cy + range; y += step)
        for (x = cx - range; x <= cx + range; x += step) {
            int left = x - w / 2, top = y - h / 2;
            float d;
            if (left < 0 || top < 0 || left + w > l->w || top + h > l->h) continue;
            d = block(l, left, top, w, h, NULL);
            if (d < *best) { *best = d; res[0] = left; res[1] = top; res[2] = w; res[3] = h; *bestScale = s; }
        }
}

static jboolean track(const Luma *l, JNIEnv *env, jintArray selection, jintArray rect) {
    jint r[4];
    float best = 1e9f, s = scale;
    int res[4], k, range = l->w / 20;
    integral(l);
    if (!following) {
        (*env)->GetIntArrayRegion(env, selection, 0, 4, r);
        if (r[2] < G || r[3] < G || r[0] < 0 || r[1] < 0 || r[0] + r[2] > l->w || r[1] + r[3] > l->h) return JNI_FALSE;
        block(l, r[0], r[1], r[2], r[3], tmpl);
        w0 = r[2]; h0 = r[3]; scale = 1; lose = 0; following = 1;
    } else {
        float scales[3] = {s / 1.05f, s, s * 1.05f};
        for (k = 0; k < 3; k++) search(l, scales[k], range, 4, &best, res, &s);
        if (best > 1e8f) return JNI_FALSE;
        cx = res[0] + res[2] / 2; cy = res[1] + res[3] / 2;
        search(l, s, 3, 1, &best, res, &s);
        for (k = 0; k < 4; k++) r[k] = res[k];
        scale = s; lose = best / 255;
    }
    cx = r[0] + r[2] / 2; cy = r[1] + r[3] / 2;
    (*env)->SetIntArrayRegion(env, rect, 0, 4, r);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- JNI */

#define FN(name) Java_com_valdelix_macrochip_sdk_JNIManage_##name

static jbyte *frame(JNIEnv *env, jbyteArray input, Luma *l, int w, int h, int rot) {
    jbyte *b = (*env)->GetByteArrayElements(env, input, NULL);
    l->y = (const unsigned char *) b; l->w = w; l->h = h; l->rot = rot;
    return b;
}

JNIEXPORT jstring JNICALL FN(stringFromJNI)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "native-lib stand-in");
}

JNIEXPORT void JNICALL FN(convertYuvToARGB)(JNIEnv *env, jclass c, jbyteArray input, jint w, jint h, jintArray outArray) {
    const unsigned char *yuv = (const unsigned char *) (*env)->GetByteArrayElements(env, input, NULL);
    const unsigned char *u = yuv + w * h, *v = u + (w / 2) * (h / 2);
    jint *out = malloc(sizeof(jint) * w * h);
    int x, y, k;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int Y = yuv[y * w + x], U = u[(y / 2) * (w / 2) + x / 2] - 128, V = v[(y / 2) * (w / 2) + x / 2] - 128;
            int rgb[3] = {Y + (1402 * V) / 1000, Y - (344 * U + 714 * V) / 1000, Y + (1772 * U) / 1000};
            for (k = 0; k < 3; k++) rgb[k] = rgb[k] < 0 ? 0 : rgb[k] > 255 ? 255 : rgb[k];
            out[y * w + x] = (jint) (0xff000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
        }
    (*env)->SetIntArrayRegion(env, outArray, 0, w * h, out);
    free(out);
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) yuv, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(checkPeople)(JNIEnv *env, jclass c, jbyteArray input, jint w, jint h, jintArray size, jintArray tmps) {
    Luma l;
    jbyte *b = frame(env, input, &l, w, h, 0);
    people(&l, env, size, tmps);
    (*env)->ReleaseByteArrayElements(env, input, b, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(checkPeopleByImage)(JNIEnv *env, jclass c, jstring path, jintArray size, jintArray tmps) {
    Luma l;
    jint none = 0;
    if (!readPgm(env, path, &l)) { (*env)->SetIntArrayRegion(env, size, 0, 1, &none); return; }
    people(&l, env, size, tmps);
    free((void *) l.y);
}

JNIEXPORT jboolean JNICALL FN(setYUVData)(JNIEnv *env, jclass c, jbyteArray input, jint w, jint h, jintArray selection,
                                          jboolean rotate, jintArray rect) {
    Luma l;
    jbyte *b = frame(env, input, &l, w, h, rotate);
    jboolean ok = track(&l, env, selection, rect);
    (*env)->ReleaseByteArrayElements(env, input, b, JNI_ABORT);
    return ok;
}

JNIEXPORT void JNICALL FN(cancelFollow)(JNIEnv *env, jclass c) {
    following = 0; scale = 1; lose = 0;
}

JNIEXPORT jfloat JNICALL FN(getCurrentScaleFactor)(JNIEnv *env, jclass c) {
    return scale;
}

JNIEXPORT jfloat JNICALL FN(getLoseValue)(JNIEnv *env, jclass c) {
    return lose;
}

JNIEXPORT jint JNICALL FN(detectorHand)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray data) {
    Luma l;
    jbyte *b = frame(env, data, &l, w, h, 0);
    int hand = detect(&l);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return hand;
}

JNIEXPORT jint JNICALL FN(detectorHandByPath)(JNIEnv *env, jclass c, jstring path) {
    Luma l;
    int hand;
    if (!readPgm(env, path, &l)) return -3;
    hand = detect(&l);
    free((void *) l.y);
    return hand;
}

JNIEXPORT void JNICALL FN(unLoadDetectorHand)(JNIEnv *env, jclass c) {
    modelRead = 0;
}

JNIEXPORT void JNICALL FN(initHandFilePath)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(modelPath, sizeof modelPath, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    modelRead = 0;
}
