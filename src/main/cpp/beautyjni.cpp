// Native side of com.elvalia.beautylib.BeautyJNI: dlib face detection and landmarks, skin smoothing,
// layer merging and the iris centre search. Pixels are read through the Java Bitmap's own methods.
#include <jni.h>
#include <dlib/image_processing/frontal_face_detector.h>
#include <dlib/image_processing.h>
#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

using namespace dlib;

static frontal_face_detector detector;
static bool detectorReady = false;
static shape_predictor predictor;
static std::string predictorPath;
static const double minConfidence = 0.2;
static std::vector<rectangle> faces;
static std::vector<full_object_detection> shapes;

// Reads w*h ARGB pixels of bitmap starting at x, y through Bitmap.getPixels.
static std::vector<jint> readPixels(JNIEnv* env, jobject bitmap, int x, int y, int w, int h) {
    std::vector<jint> pixels((size_t) w * h);
    jclass bc = env->GetObjectClass(bitmap);
    jmethodID getPixels = env->GetMethodID(bc, "getPixels", "([IIIIIII)V");
    jintArray array = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, getPixels, array, 0, w, x, y, w, h);
    env->GetIntArrayRegion(array, 0, w * h, pixels.data());
    env->DeleteLocalRef(array);
    return pixels;
}

static int bitmapSize(JNIEnv* env, jobject bitmap, const char* name) {
    jclass bc = env->GetObjectClass(bitmap);
    return env->CallIntMethod(bitmap, env->GetMethodID(bc, name, "()I"));
}

static bool loadPredictor(const std::string& path) {
    if (path == predictorPath) return true;
    try {
        deserialize(path) >> predictor;
        predictorPath = path;
        return true;
    } catch (std::exception&) {
        predictorPath.clear();
        return false;
    }
}

extern "C" JNIEXPORT jint JNICALL
Java_com_elvalia_beautylib_BeautyJNI_detectFaces(JNIEnv* env, jclass, jobject bitmap, jstring modelPath) {
    faces.clear();
    shapes.clear();
    const char* chars = env->GetStringUTFChars(modelPath, nullptr);
    std::string path(chars);
    env->ReleaseStringUTFChars(modelPath, chars);
    if (!loadPredictor(path)) return 0;
    if (!detectorReady) {
        detector = get_frontal_face_detector();
        detectorReady = true;
    }
    int w = bitmapSize(env, bitmap, "getWidth"), h = bitmapSize(env, bitmap, "getHeight");
    std::vector<jint> pixels = readPixels(env, bitmap, 0, 0, w, h);
    array2d<rgb_pixel> image(h, w);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            jint c = pixels[(size_t) y * w + x];
            image[y][x] = rgb_pixel((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        }
    // Weak detections (such as a round badge on a jacket) are left out: the caller takes the
    // largest face, so a false one could win over the real face.
    faces = detector(image, minConfidence);
    if (faces.empty()) {
        // Small faces are found on the image upsampled once; the boxes are scaled back.
        array2d<rgb_pixel> larger;
        pyramid_up(image, larger, pyramid_down<2>());
        for (const rectangle& r : detector(larger, minConfidence)) faces.push_back(pyramid_down<2>().rect_down(r));
    }
    for (const rectangle& r : faces) shapes.push_back(predictor(image, r));
    return (jint) faces.size();
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_getFaceRects(JNIEnv* env, jclass) {
    std::vector<jint> rects;
    for (const rectangle& r : faces) {
        rects.push_back(r.left());
        rects.push_back(r.top());
        rects.push_back(r.right());
        rects.push_back(r.bottom());
    }
    jintArray result = env->NewIntArray(rects.size());
    env->SetIntArrayRegion(result, 0, rects.size(), rects.data());
    return result;
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_getLandmarks(JNIEnv* env, jclass, jint face) {
    std::vector<jint> points;
    if (face >= 0 && face < (jint) shapes.size()) {
        for (unsigned long i = 0; i < shapes[face].num_parts(); i++) {
            points.push_back(shapes[face].part(i).x());
            points.push_back(shapes[face].part(i).y());
        }
    }
    jintArray result = env->NewIntArray(points.size());
    env->SetIntArrayRegion(result, 0, points.size(), points.data());
    return result;
}

// Bilateral filter, repeated: neighbours within radius count less the further away they are and
// the more their value differs, so edges keep their contrast while flat skin is evened out.
extern "C" JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_smoothPixels(JNIEnv* env, jclass, jintArray pixelArray, jint width, jint height,
                                                  jint radius, jint iterations) {
    int n = width * height;
    std::vector<jint> pixels(n);
    env->GetIntArrayRegion(pixelArray, 0, n, pixels.data());
    float rangeWeight[256];
    for (int d = 0; d < 256; d++) rangeWeight[d] = std::exp(-d * d / (2.0f * 25 * 25));
    std::vector<float> spaceWeight((2 * radius + 1) * (2 * radius + 1));
    for (int dy = -radius; dy <= radius; dy++)
        for (int dx = -radius; dx <= radius; dx++)
            spaceWeight[(dy + radius) * (2 * radius + 1) + dx + radius] =
                    std::exp(-(dx * dx + dy * dy) / (2.0f * radius * radius));
    std::vector<jint> out(n);
    for (int it = 0; it < iterations; it++) {
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                jint c = pixels[y * width + x];
                float sum[3] = {0, 0, 0}, weight[3] = {0, 0, 0};
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= height) continue;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= width) continue;
                        jint o = pixels[yy * width + xx];
                        float s = spaceWeight[(dy + radius) * (2 * radius + 1) + dx + radius];
                        for (int ch = 0; ch < 3; ch++) {
                            int v = (o >> (ch * 8)) & 0xff;
                            float wgt = s * rangeWeight[std::abs(v - ((c >> (ch * 8)) & 0xff))];
                            sum[ch] += wgt * v;
                            weight[ch] += wgt;
                        }
                    }
                }
                jint result = c & 0xff000000;
                for (int ch = 0; ch < 3; ch++) result |= ((jint) std::lround(sum[ch] / weight[ch]) & 0xff) << (ch * 8);
                out[y * width + x] = result;
            }
        pixels.swap(out);
    }
    jintArray result = env->NewIntArray(n);
    env->SetIntArrayRegion(result, 0, n, pixels.data());
    return result;
}

// layer = per channel max(0, layer - other), opaque.
extern "C" JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_mergePixels(JNIEnv* env, jclass, jintArray layerArray, jintArray otherArray) {
    int n = std::min(env->GetArrayLength(layerArray), env->GetArrayLength(otherArray));
    jint* layer = env->GetIntArrayElements(layerArray, nullptr);
    jint* other = env->GetIntArrayElements(otherArray, nullptr);
    for (int i = 0; i < n; i++) {
        jint result = 0xff000000;
        for (int ch = 0; ch < 3; ch++) {
            int d = ((layer[i] >> (ch * 8)) & 0xff) - ((other[i] >> (ch * 8)) & 0xff);
            result |= std::max(0, d) << (ch * 8);
        }
        layer[i] = result;
    }
    env->ReleaseIntArrayElements(otherArray, other, JNI_ABORT);
    env->ReleaseIntArrayElements(layerArray, layer, 0);
}

// The iris centre inside the rect, relative to the rect: the centroid of the pixels darker than
// halfway between the darkest pixel and the darkest tenth.
extern "C" JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_detectCenter(JNIEnv* env, jclass, jobject bitmap, jint x, jint y, jint width,
                                                  jint height) {
    int left = std::max(0, (int) x), top = std::max(0, (int) y);
    int right = std::min(x + width, bitmapSize(env, bitmap, "getWidth"));
    int bottom = std::min(y + height, bitmapSize(env, bitmap, "getHeight"));
    jint center[2] = {width / 2, height / 2};
    if (right > left && bottom > top) {
        int w = right - left, h = bottom - top;
        std::vector<jint> pixels = readPixels(env, bitmap, left, top, w, h);
        std::vector<int> luma(pixels.size());
        for (size_t i = 0; i < pixels.size(); i++)
            luma[i] = (299 * ((pixels[i] >> 16) & 0xff) + 587 * ((pixels[i] >> 8) & 0xff) + 114 * (pixels[i] & 0xff)) / 1000;
        std::vector<int> sorted(luma);
        std::nth_element(sorted.begin(), sorted.begin() + sorted.size() / 10, sorted.end());
        int threshold = (*std::min_element(luma.begin(), luma.end()) + sorted[sorted.size() / 10]) / 2;
        long sx = 0, sy = 0, count = 0;
        for (int i = 0; i < w * h; i++)
            if (luma[i] <= threshold) {
                sx += i % w;
                sy += i / w;
                count++;
            }
        center[0] = left - x + (sx + count / 2) / count;
        center[1] = top - y + (sy + count / 2) / count;
    }
    jintArray result = env->NewIntArray(2);
    env->SetIntArrayRegion(result, 0, 2, center);
    return result;
}
