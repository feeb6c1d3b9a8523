// Long-jump natives of CvJumpJni: background extraction, foot marks in the landing area, drawing.
//
// Crop coordinates are those of the area's quad warped onto its perspective size; they are never
// mirrored: rtl only says the take-off side is the crop's right (left when !rtl).
#include "common.h"

#include <algorithm>
#include <cmath>
#include <string>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_beldavel_libs_mykcv_jump_CvJumpJni_##name

static const char* ARC_SIG = "Lcom/beldavel/libs/mykcv/geometry/Arc2d;";
static const char* PARTS[] = {"heel1", "heel2", "toe"};

typedef std::vector<cv::Point> Contour;

// 255 where the BGR images a and b differ by more than 40 in a channel, specks opened away.
static cv::Mat diffMask(const cv::Mat& a, const cv::Mat& b) {
    cv::Mat d, mask;
    cv::absdiff(a, b, d);
    std::vector<cv::Mat> ch;
    cv::split(d, ch);
    cv::threshold(cv::max(cv::max(ch[0], ch[1]), ch[2]), mask, 40, 255, cv::THRESH_BINARY);
    cv::morphologyEx(mask, mask, cv::MORPH_OPEN, cv::getStructuringElement(cv::MORPH_ELLIPSE, {5, 5}));
    return mask;
}

static cv::Mat frameBgr(JNIEnv* env, jobject frame) {
    return readImg(env, getObj(env, frame, "bgr", "Lcom/beldavel/libs/mykcv/CvImg;")).m;
}

// Foot marks in crop coordinates; an empty contour stands for a missing part.
struct Feet {
    Contour part[3];  // heel1, heel2, toe
};

// Marks where origin differs from the frame's background inside the area. heel1 is the mark whose
// near edge (the one facing the take-off side) comes first, heel2 a mark starting before heel1
// ends (the other foot beside it), toe the mark reaching farthest forward when it is another one.
static bool findFeet(JNIEnv* env, jobject origin, jobject frame, const Area& a, Feet& feet) {
    cv::Mat m = a.toCrop(), img, bg;
    cv::warpPerspective(readImg(env, origin).m, img, m, a.size);
    cv::warpPerspective(frameBgr(env, frame), bg, m, a.size);
    std::vector<Contour> cs;
    cv::findContours(diffMask(img, bg), cs, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_NONE);
    struct Mark { size_t i; int near, far; };
    std::vector<Mark> marks;
    double minArea = std::max(30.0, a.size.area() * 0.0005);
    for (size_t i = 0; i < cs.size(); i++) {
        if (cv::contourArea(cs[i]) < minArea) continue;
        cv::Rect r = cv::boundingRect(cs[i]);
        int w = a.size.width;
        marks.push_back(a.rtl ? Mark{i, w - r.x - r.width, w - r.x} : Mark{i, r.x, r.x + r.width});
    }
    if (marks.empty()) return false;
    std::sort(marks.begin(), marks.end(), [](const Mark& p, const Mark& q) { return p.near < q.near; });
    feet.part[0] = cs[marks[0].i];
    bool beside = marks.size() > 1 && marks[1].near < marks[0].far;
    if (beside) feet.part[1] = cs[marks[1].i];
    auto front = std::max_element(marks.begin(), marks.end(), [](const Mark& p, const Mark& q) { return p.far < q.far; });
    size_t k = front - marks.begin();
    if (k > (beside ? 1u : 0u)) feet.part[2] = cs[front->i];
    return true;
}

// JumpFootArc of the parts (null for empty ones), each point mapped through m when it is not empty.
static jobject newFootArc(JNIEnv* env, const std::vector<cv::Point2f> parts[3], const cv::Mat& m) {
    jobject arcs[3] = {};
    for (int i = 0; i < 3; i++) {
        if (parts[i].empty()) continue;
        std::vector<cv::Point2f> pts = parts[i];
        if (!m.empty()) cv::perspectiveTransform(parts[i], pts, m);
        arcs[i] = newArc(env, pts);
    }
    jclass cls = env->FindClass("com/beldavel/libs/mykcv/jump/JumpFootArc");
    std::string sig = std::string("(") + ARC_SIG + ARC_SIG + ARC_SIG + ")V";
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", sig.c_str()), arcs[0], arcs[1], arcs[2]);
}

// Detected feet as a JumpFootArc, points in the crop (toOrigin false) or the original image.
static jobject detectFootArc(JNIEnv* env, jobject origin, jobject frame, jobject area, bool toOrigin) {
    return guard(env, [&]() -> jobject {
        Area a = readArea(env, area);
        Feet feet;
        if (!findFeet(env, origin, frame, a, feet)) return nullptr;
        std::vector<cv::Point2f> parts[3];
        for (int i = 0; i < 3; i++) parts[i].assign(feet.part[i].begin(), feet.part[i].end());
        return newFootArc(env, parts, toOrigin ? a.toCrop().inv() : cv::Mat());
    });
}

// Background from r1 (jumper at take-off) and r2 (jumper landed): their difference mask marks both
// jumper positions; the split column is the middle of the widest gap of difference-free columns
// between the first and last differing columns (their middle when there is no gap). The take-off
// side (left, right when transpose) comes from r2, where the jumper has left it, the landing side
// from r1, where the jumper has not arrived yet; where the two agree either is that pixel.
JNI(jobject, nativeExtractBg)(JNIEnv* env, jclass, jobject r1, jobject r2, jboolean transpose) {
    return guard(env, [&] {
        cv::Mat a = readImg(env, r1).m, b = readImg(env, r2).m, cols;
        cv::reduce(diffMask(a, b), cols, 0, cv::REDUCE_MAX);
        int first = -1, last = -1, gapStart = -1, best = 0, split = a.cols / 2;
        for (int x = 0; x < cols.cols; x++) {
            if (!cols.at<uchar>(x)) continue;
            if (first < 0) first = x;
            if (last >= 0 && x - last - 1 > best) best = x - last - 1, gapStart = last + 1;
            last = x;
        }
        if (first >= 0) split = gapStart >= 0 ? gapStart + best / 2 : (first + last) / 2;
        cv::Mat bg = a.clone();
        cv::Rect takeOff = transpose ? cv::Rect(split, 0, a.cols - split, a.rows) : cv::Rect(0, 0, split, a.rows);
        b(takeOff).copyTo(bg(takeOff));
        return newImg(env, bg, BGR);
    });
}

// Outlines (morphological gradient) of where origin differs from the frame, origin's size.
JNI(jobject, nativeDetectJumpEdge)(JNIEnv* env, jclass, jobject origin, jobject frame) {
    return guard(env, [&] {
        cv::Mat edge;
        cv::morphologyEx(diffMask(readImg(env, origin).m, frameBgr(env, frame)), edge, cv::MORPH_GRADIENT,
                         cv::getStructuringElement(cv::MORPH_RECT, {3, 3}));
        return newImg(env, edge, GRAY);
    });
}

JNI(jobject, nativeDetectJumpFootArc)(JNIEnv* env, jclass, jobject origin, jobject frame, jobject area) {
    return detectFootArc(env, origin, frame, area, true);
}

JNI(jobject, nativeDetectCropJumpFootArc)(JNIEnv* env, jclass, jobject origin, jobject frame, jobject area) {
    return detectFootArc(env, origin, frame, area, false);
}

// The arc's parts from image into crop coordinates; null parts stay null.
JNI(jobject, nativeTransformJumpFootArc)(JNIEnv* env, jclass, jobject arc, jobject area) {
    return guard(env, [&] {
        std::vector<cv::Point2f> parts[3];
        for (int i = 0; i < 3; i++) {
            jobject part = getObj(env, arc, PARTS[i], ARC_SIG);
            if (part) parts[i] = readArc(env, part);
        }
        return newFootArc(env, parts, readArea(env, area).toCrop());
    });
}

// Crop-size GRAY image with the heel marks (heel1, heel2) filled with 255.
JNI(jobject, nativeDetectJumpHeel)(JNIEnv* env, jclass, jobject origin, jobject frame, jobject area) {
    return guard(env, [&] {
        Area a = readArea(env, area);
        Feet feet;
        cv::Mat out = cv::Mat::zeros(a.size, CV_8UC1);
        if (findFeet(env, origin, frame, a, feet)) {
            std::vector<Contour> heels;
            for (int i = 0; i < 2; i++) {
                if (!feet.part[i].empty()) heels.push_back(feet.part[i]);
            }
            cv::drawContours(out, heels, -1, 255, cv::FILLED);
        }
        return newImg(env, out, GRAY);
    });
}

// The distance scale on a crop: distance d lies at x = (d + offset) * bandWidth / (range + offset) + 1
// from the take-off side (JumpFootInfo.calcDistance inverted); a tick every 10, a label every 50.
JNI(void, nativeDrawJumpArea)(JNIEnv* env, jclass, jobject r, jobject area, jobject line) {
    guard(env, [&] {
        cv::Mat m = readImg(env, r).m;
        Area a = readArea(env, area);
        int total = a.range + a.offset, band = a.size.width;
        const cv::Scalar tick(0, 255, 255), red(0, 0, 255);
        for (int d = (int)std::ceil(-a.offset / 10.0) * 10; total > 0 && d <= a.range; d += 10) {
            double x = (d + a.offset) * (double)band / total + 1;
            int col = cvRound(a.rtl ? band - x : x), len = d % 50 ? 6 : 12;
            cv::line(m, {col, 0}, {col, len}, tick);
            cv::line(m, {col, m.rows - 1}, {col, m.rows - 1 - len}, tick);
            if (d % 50 == 0) {
                cv::putText(m, std::to_string(d), {col + 2, 24}, cv::FONT_HERSHEY_SIMPLEX, 0.35, tick);
            }
        }
        if (line) {
            const char* sig = "Lcom/beldavel/libs/mykcv/geometry/Point2d;";
            cv::Point2f p1 = readPoint(env, getObj(env, line, "p1", sig)), p2 = readPoint(env, getObj(env, line, "p2", sig));
            cv::line(m, p1, p2, red, 2);
        }
    });
}

// Outlines of heel1 (green), heel2 (cyan) and toe (magenta), those that are not null.
JNI(void, nativeDrawJumpFootArc)(JNIEnv* env, jclass, jobject r, jobject arc) {
    guard(env, [&] {
        cv::Mat m = readImg(env, r).m;
        const cv::Scalar colors[] = {{0, 255, 0}, {255, 255, 0}, {255, 0, 255}};
        for (int i = 0; i < 3; i++) {
            jobject part = getObj(env, arc, PARTS[i], ARC_SIG);
            if (!part) continue;
            std::vector<cv::Point2f> pts = readArc(env, part);
            std::vector<cv::Point> poly(pts.begin(), pts.end());
            cv::polylines(m, poly, true, colors[i], 2);
        }
    });
}
