// Image natives of MykCvJni (conversions, YUV_420_888 planes, files, perspective crop) and MotionFrame.
#include "common.h"

#include <cstring>
#include <opencv2/imgcodecs.hpp>

#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_beldavel_libs_mykcv_##cls##_##name

// One plane of a 4:2:0 image: byte (r, c) is p[r * row + c * pix].
struct Plane {
    uchar* p;
    int pix, row;
};

// Y, U, V planes of a 4:2:0 image stored as CvImg lays out NV21 (Y, VU interleaved), I420 (Y, U, V)
// or YV12 (Y, V, U).
static void yuvPlanes(uchar* d, int type, int h, int w, Plane out[3]) {
    int ySize = h * w, cw = w / 2, cSize = cw * ((h + 1) / 2);
    out[0] = {d, 1, w};
    if (type == NV21) {
        out[1] = {d + ySize + 1, 2, w};
        out[2] = {d + ySize, 2, w};
    } else {
        Plane first{d + ySize, 1, cw}, second{d + ySize + cSize, 1, cw};
        out[1] = type == I420 ? first : second;
        out[2] = type == I420 ? second : first;
    }
}

static void copyPlanes(const Plane* s, const Plane* d, int h, int w) {
    for (int i = 0; i < 3; i++) {
        int rows = i ? (h + 1) / 2 : h, cols = i ? w / 2 : w;
        for (int r = 0; r < rows; r++) {
            const uchar* sp = s[i].p + (size_t)r * s[i].row;
            uchar* dp = d[i].p + (size_t)r * d[i].row;
            if (s[i].pix == 1 && d[i].pix == 1) {
                std::memcpy(dp, sp, cols);
            } else {
                for (int c = 0; c < cols; c++) dp[c * d[i].pix] = sp[c * s[i].pix];
            }
        }
    }
}

// A new 4:2:0 image of type `to` from planes s of an h x w picture.
static cv::Mat fromPlanes(const Plane* s, int h, int w, int to) {
    cv::Mat out((h * 3 + 1) / 2, w, CV_8UC1);
    Plane d[3];
    yuvPlanes(out.data, to, h, w, d);
    copyPlanes(s, d, h, w);
    return out;
}

// YUV_420_888 planes (buffer, pixel stride each; ippY / ippUV the row strides) as a new CvImg.
static jobject yuv420To(JNIEnv* env, jobject y, int psY, jobject u, int psU, jobject v, int psV,
                        int h, int w, int ippY, int ippUV, int to) {
    return guard(env, [&]() -> jobject {
        Plane s[3] = {{(uchar*)env->GetDirectBufferAddress(y), psY, ippY},
                      {(uchar*)env->GetDirectBufferAddress(u), psU, ippUV},
                      {(uchar*)env->GetDirectBufferAddress(v), psV, ippUV}};
        if (to != RGBA) return newImg(env, fromPlanes(s, h, w, to), to);
        cv::Mat rgba;
        cv::cvtColor(fromPlanes(s, h, w, I420), rgba, cv::COLOR_YUV2RGBA_I420);
        return newImg(env, rgba, RGBA);
    });
}

JNI(jobject, MykCvJni, nativeToBGR)(JNIEnv* env, jclass, jobject src) {
    return guard(env, [&] { return newImg(env, toBGR(readImg(env, src)), BGR); });
}

JNI(jobject, MykCvJni, nativeToYV12)(JNIEnv* env, jclass, jobject src) {
    return guard(env, [&] {
        Img img = readImg(env, src);
        if (!isYuv(img.type)) throw std::invalid_argument("toYV12 needs an NV21, I420 or YV12 image");
        int h = img.m.rows * 2 / 3, w = img.m.cols;
        Plane s[3];
        yuvPlanes(img.m.data, img.type, h, w, s);
        return newImg(env, fromPlanes(s, h, w, YV12), YV12);
    });
}

JNI(void, MykCvJni, nativeCopyTo)(JNIEnv* env, jclass, jobject src, jobject dst) {
    jobject s = getObj(env, src, "data", "Ljava/nio/ByteBuffer;"), d = getObj(env, dst, "data", "Ljava/nio/ByteBuffer;");
    size_t n = std::min(env->GetDirectBufferCapacity(s), env->GetDirectBufferCapacity(d));
    std::memcpy(env->GetDirectBufferAddress(d), env->GetDirectBufferAddress(s), n);
}

JNI(jobject, MykCvJni, nativeYUV420ToRGBA)(JNIEnv* env, jclass, jobject y, jint psY, jobject u, jint psU,
                                           jobject v, jint psV, jint h, jint w, jint ippY, jint ippUV) {
    return yuv420To(env, y, psY, u, psU, v, psV, h, w, ippY, ippUV, RGBA);
}

JNI(jobject, MykCvJni, nativeYUV420ToYV12)(JNIEnv* env, jclass, jobject y, jint psY, jobject u, jint psU,
                                           jobject v, jint psV, jint h, jint w, jint ippY, jint ippUV) {
    return yuv420To(env, y, psY, u, psU, v, psV, h, w, ippY, ippUV, YV12);
}

JNI(jobject, MykCvJni, nativeYUV420ToNV21)(JNIEnv* env, jclass, jobject y, jint psY, jobject u, jint psU,
                                           jobject v, jint psV, jint h, jint w, jint ippY, jint ippUV) {
    return yuv420To(env, y, psY, u, psU, v, psV, h, w, ippY, ippUV, NV21);
}

JNI(void, MykCvJni, nativeImwrite)(JNIEnv* env, jclass, jobject mat, jstring path) {
    guard(env, [&] {
        Img img = readImg(env, mat);
        const char* p = env->GetStringUTFChars(path, nullptr);
        std::string file(p);
        env->ReleaseStringUTFChars(path, p);
        // GRAY and BGR are written as they are, other types as BGR.
        bool ok = cv::imwrite(file, img.type == GRAY || img.type == BGR ? img.m : toBGR(img));
        if (!ok) throw std::runtime_error("cannot write " + file);
    });
}

JNI(jobject, MykCvJni, nativeImread)(JNIEnv* env, jclass, jstring path) {
    return guard(env, [&]() -> jobject {
        const char* p = env->GetStringUTFChars(path, nullptr);
        cv::Mat m = cv::imread(p, cv::IMREAD_COLOR);
        env->ReleaseStringUTFChars(path, p);
        return m.empty() ? nullptr : newImg(env, m, BGR);
    });
}

JNI(jobject, MykCvJni, nativePerspectiveTransform)(JNIEnv* env, jclass, jobject src, jobject quad) {
    return guard(env, [&] {
        Img img = readImg(env, src);
        if (isYuv(img.type)) throw std::invalid_argument("perspectiveTransform needs a GRAY, RGBA or BGR image");
        cv::Point2f q[4];
        cv::Size size;
        readQuad(env, quad, q, size);
        cv::Mat out;
        cv::warpPerspective(img.m, out, quadToRect(q, size), size);
        return newImg(env, out, img.type);
    });
}

// MotionFrame(bgr, gray, hsv); the HSV image is a 3-channel CvImg typed BGR.
JNI(jobject, motion_MotionFrame, nativeCreate)(JNIEnv* env, jclass cls, jobject src) {
    return guard(env, [&] {
        cv::Mat bgr = toBGR(readImg(env, src)), gray, hsv;
        cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
        cv::cvtColor(bgr, hsv, cv::COLOR_BGR2HSV);
        jmethodID init = env->GetMethodID(cls, "<init>",
            "(Lcom/beldavel/libs/mykcv/CvImg;Lcom/beldavel/libs/mykcv/CvImg;Lcom/beldavel/libs/mykcv/CvImg;)V");
        return env->NewObject(cls, init, newImg(env, bgr, BGR), newImg(env, gray, GRAY), newImg(env, hsv, BGR));
    });
}
