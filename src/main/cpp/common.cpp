// Shared helpers of libmykcv: CvImg <-> cv::Mat, geometry objects (Point2d, Quad2d, Arc2d, JumpArea).
#include "common.h"

#include <cstring>

static const char* IMG_CLASS = "com/beldavel/libs/mykcv/CvImg";
static const char* POINT_SIG = "Lcom/beldavel/libs/mykcv/geometry/Point2d;";

Img readImg(JNIEnv* env, jobject img) {
    jclass cls = env->GetObjectClass(img);
    int type = env->CallIntMethod(img, env->GetMethodID(cls, "typeJniCode", "()I"));
    int h = env->GetIntField(img, env->GetFieldID(cls, "h", "I"));
    int w = env->GetIntField(img, env->GetFieldID(cls, "w", "I"));
    jobject buf = getObj(env, img, "data", "Ljava/nio/ByteBuffer;");
    void* data = env->GetDirectBufferAddress(buf);
    // Planar YUV stores (h * 3 + 1) / 2 rows of one byte; other types h rows of 1, 3 or 4 channels.
    int rows = isYuv(type) ? (h * 3 + 1) / 2 : h;
    int cvType = type == BGR ? CV_8UC3 : type == RGBA ? CV_8UC4 : CV_8UC1;
    return {cv::Mat(rows, w, cvType, data), type};
}

jobject newImg(JNIEnv* env, const cv::Mat& m, int type) {
    jclass cls = env->FindClass(IMG_CLASS);
    int h = isYuv(type) ? m.rows * 2 / 3 : m.rows;  // inverse of (h * 3 + 1) / 2
    jobject img = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(III)V"), h, m.cols, type);
    if (!img) return nullptr;
    jobject buf = getObj(env, img, "data", "Ljava/nio/ByteBuffer;");
    cv::Mat c = m.isContinuous() ? m : m.clone();
    size_t n = std::min((size_t)env->GetDirectBufferCapacity(buf), c.total() * c.elemSize());
    std::memcpy(env->GetDirectBufferAddress(buf), c.data, n);
    return img;
}

cv::Mat toBGR(const Img& img) {
    static const int codes[] = {cv::COLOR_YUV2BGR_NV21, cv::COLOR_YUV2BGR_I420, cv::COLOR_YUV2BGR_YV12,
                                cv::COLOR_GRAY2BGR, cv::COLOR_RGBA2BGR};
    if (img.type == BGR) return img.m.clone();
    if (img.type < NV21 || img.type > RGBA) throw std::invalid_argument("unsupported image type");
    cv::Mat out;
    cv::cvtColor(img.m, out, codes[img.type]);
    return out;
}

jobject getObj(JNIEnv* env, jobject o, const char* name, const char* sig) {
    return env->GetObjectField(o, env->GetFieldID(env->GetObjectClass(o), name, sig));
}

cv::Point2f readPoint(JNIEnv* env, jobject p) {
    jclass cls = env->GetObjectClass(p);
    cv::Point2f pt(env->GetFloatField(p, env->GetFieldID(cls, "x", "F")), env->GetFloatField(p, env->GetFieldID(cls, "y", "F")));
    env->DeleteLocalRef(cls);
    return pt;
}

void readQuad(JNIEnv* env, jobject quad, cv::Point2f q[4], cv::Size& size) {
    const char* names[] = {"tl", "tr", "br", "bl"};
    for (int i = 0; i < 4; i++) q[i] = readPoint(env, getObj(env, quad, names[i], POINT_SIG));
    jclass cls = env->GetObjectClass(quad);
    jobject s = env->CallObjectMethod(quad, env->GetMethodID(cls, "getPerspectiveSize", "()Landroid/util/Size;"));
    jclass sc = env->GetObjectClass(s);
    size = {env->CallIntMethod(s, env->GetMethodID(sc, "getWidth", "()I")),
            env->CallIntMethod(s, env->GetMethodID(sc, "getHeight", "()I"))};
}

// tl, tr, br, bl onto (0,0), (w,0), (w,h), (0,h).
cv::Mat quadToRect(const cv::Point2f q[4], cv::Size size) {
    float w = (float)size.width, h = (float)size.height;
    cv::Point2f dst[] = {{0, 0}, {w, 0}, {w, h}, {0, h}};
    return cv::getPerspectiveTransform(q, dst);
}

cv::Mat Area::toCrop() const { return quadToRect(quad, size); }

Area readArea(JNIEnv* env, jobject area) {
    Area a;
    jclass cls = env->GetObjectClass(area);
    readQuad(env, getObj(env, area, "quad", "Lcom/beldavel/libs/mykcv/geometry/Quad2d;"), a.quad, a.size);
    a.rtl = env->GetBooleanField(area, env->GetFieldID(cls, "rtl", "Z"));
    a.range = env->GetIntField(area, env->GetFieldID(cls, "range", "I"));
    a.offset = env->GetIntField(area, env->GetFieldID(cls, "offset", "I"));
    return a;
}

std::vector<cv::Point2f> readArc(JNIEnv* env, jobject arc) {
    jobject list = getObj(env, arc, "pts", "Ljava/util/List;");
    jclass lc = env->FindClass("java/util/List");
    jmethodID size = env->GetMethodID(lc, "size", "()I"), get = env->GetMethodID(lc, "get", "(I)Ljava/lang/Object;");
    std::vector<cv::Point2f> pts(env->CallIntMethod(list, size));
    for (size_t i = 0; i < pts.size(); i++) {
        jobject p = env->CallObjectMethod(list, get, (jint)i);
        pts[i] = readPoint(env, p);
        env->DeleteLocalRef(p);
    }
    return pts;
}

jobject newArc(JNIEnv* env, const std::vector<cv::Point2f>& pts) {
    jfloatArray arr = env->NewFloatArray((jsize)pts.size() * 2);
    env->SetFloatArrayRegion(arr, 0, (jsize)pts.size() * 2, (const jfloat*)pts.data());
    jclass cls = env->FindClass("com/beldavel/libs/mykcv/geometry/Arc2d");
    jmethodID from = env->GetStaticMethodID(cls, "fromArray", "([F)Lcom/beldavel/libs/mykcv/geometry/Arc2d;");
    return env->CallStaticObjectMethod(cls, from, arr);
}
