// Shared helpers of libmykcv: CvImg <-> cv::Mat, geometry objects, Java exceptions.
#pragma once

#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <stdexcept>
#include <vector>

// CvImgType.jniCode values.
enum ImgType { NV21 = 0, I420 = 1, YV12 = 2, GRAY = 3, RGBA = 4, BGR = 5 };

inline bool isYuv(int type) { return type == NV21 || type == I420 || type == YV12; }

// A CvImg seen from C++: m views the CvImg's direct buffer (no copy).
struct Img {
    cv::Mat m;
    int type;
};

// A JumpArea: quad corners tl, tr, br, bl, the crop (perspective) size, and the scale.
struct Area {
    cv::Point2f quad[4];
    cv::Size size;
    bool rtl;
    int range, offset;
    cv::Mat toCrop() const;  // perspective matrix image -> crop
};

Img readImg(JNIEnv* env, jobject img);
jobject newImg(JNIEnv* env, const cv::Mat& m, int type);  // a new CvImg holding a copy of m
cv::Mat toBGR(const Img& img);

jobject getObj(JNIEnv* env, jobject o, const char* name, const char* sig);
cv::Point2f readPoint(JNIEnv* env, jobject p);
void readQuad(JNIEnv* env, jobject quad, cv::Point2f q[4], cv::Size& size);
cv::Mat quadToRect(const cv::Point2f q[4], cv::Size size);
Area readArea(JNIEnv* env, jobject area);
std::vector<cv::Point2f> readArc(JNIEnv* env, jobject arc);
jobject newArc(JNIEnv* env, const std::vector<cv::Point2f>& pts);

// Runs f, turning C++ errors into Java exceptions: std::invalid_argument into
// IllegalArgumentException, anything else (cv::Exception) into RuntimeException.
template <class F>
auto guard(JNIEnv* env, F f) -> decltype(f()) {
    try {
        return f();
    } catch (const std::invalid_argument& e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), e.what());
        return decltype(f())();
    } catch (const std::exception& e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
        return decltype(f())();
    }
}
