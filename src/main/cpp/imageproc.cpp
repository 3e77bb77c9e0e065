// Native image processing behind com.elvotia.app.PSOpenCV (library "imageproc").
//
// Every Mat argument is the address of a cv::Mat created by the OpenCV Java bindings
// (org.opencv.core.Mat.getNativeObjAddr()), so it is used here directly as a cv::Mat*.
// Input Mats come from Utils.bitmapToMat and are RGBA (8UC4); 1- and 3-channel 8-bit Mats are
// accepted too. Every output Mat is written as RGBA 8UC4 so Utils.matToBitmap can fill an
// ARGB_8888 bitmap with it.

#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

namespace {

// ---------------------------------------------------------------------------------------------
// Helpers

void throwJava(JNIEnv *env, const char *className, const std::string &message) {
    if (env->ExceptionCheck()) {
        return;
    }
    jclass cls = env->FindClass(className);
    if (cls != nullptr) {
        env->ThrowNew(cls, message.c_str());
    }
}

// Runs body and turns C++ exceptions into Java exceptions.
template <typename F>
bool guarded(JNIEnv *env, F body) {
    try {
        body();
        return true;
    } catch (const cv::Exception &e) {
        throwJava(env, "java/lang/RuntimeException", std::string("OpenCV: ") + e.what());
    } catch (const std::exception &e) {
        throwJava(env, "java/lang/RuntimeException", e.what());
    } catch (...) {
        throwJava(env, "java/lang/RuntimeException", "unknown native error");
    }
    return false;
}

cv::Mat *matFromAddress(JNIEnv *env, jlong address, const char *name, bool mustHaveData) {
    cv::Mat *mat = reinterpret_cast<cv::Mat *>(address);
    if (mat == nullptr) {
        throwJava(env, "java/lang/IllegalArgumentException", std::string(name) + " Mat is null");
        return nullptr;
    }
    if (mustHaveData && mat->empty()) {
        throwJava(env, "java/lang/IllegalArgumentException", std::string(name) + " Mat is empty");
        return nullptr;
    }
    if (mustHaveData && mat->depth() != CV_8U) {
        throwJava(env, "java/lang/IllegalArgumentException", std::string(name) + " Mat must be 8-bit");
        return nullptr;
    }
    return mat;
}

// Any 8-bit 1/3/4-channel Mat as RGBA.
cv::Mat toRgba(const cv::Mat &src) {
    cv::Mat rgba;
    switch (src.channels()) {
        case 1: cv::cvtColor(src, rgba, cv::COLOR_GRAY2RGBA); break;
        case 3: cv::cvtColor(src, rgba, cv::COLOR_RGB2RGBA); break;
        case 4: rgba = src.clone(); break;
        default: CV_Error(cv::Error::StsBadArg, "unsupported channel count");
    }
    return rgba;
}

cv::Mat toGray(const cv::Mat &src) {
    cv::Mat gray;
    switch (src.channels()) {
        case 1: gray = src.clone(); break;
        case 3: cv::cvtColor(src, gray, cv::COLOR_RGB2GRAY); break;
        case 4: cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY); break;
        default: CV_Error(cv::Error::StsBadArg, "unsupported channel count");
    }
    return gray;
}

// RGB channels of an RGBA image (alpha dropped).
std::vector<cv::Mat> rgbChannels(const cv::Mat &rgba) {
    std::vector<cv::Mat> channels;
    cv::split(rgba, channels);
    channels.resize(3);
    return channels;
}

cv::Mat mergeRgba(const std::vector<cv::Mat> &rgb, const cv::Mat &alpha) {
    std::vector<cv::Mat> channels = {rgb[0], rgb[1], rgb[2], alpha};
    cv::Mat out;
    cv::merge(channels, out);
    return out;
}

cv::Mat alphaOf(const cv::Mat &rgba) {
    cv::Mat alpha;
    cv::extractChannel(rgba, alpha, 3);
    return alpha;
}

// Look-up table mapping [black, white] linearly onto [0, 255], clamped outside.
cv::Mat levelsLut(double black, double white) {
    cv::Mat lut(1, 256, CV_8U);
    if (white <= black) {
        for (int i = 0; i < 256; i++) lut.at<uchar>(i) = static_cast<uchar>(i);
        return lut;
    }
    for (int i = 0; i < 256; i++) {
        double v = (i - black) * 255.0 / (white - black);
        lut.at<uchar>(i) = cv::saturate_cast<uchar>(v);
    }
    return lut;
}

// ---------------------------------------------------------------------------------------------
// Page border detection

double polygonArea(const std::vector<cv::Point2f> &pts) {
    return std::fabs(cv::contourArea(pts));
}

// Orders four points as top-left, top-right, bottom-right, bottom-left (clockwise on screen),
// starting with the point with the smallest x + y.
std::vector<cv::Point2f> orderClockwise(std::vector<cv::Point2f> pts) {
    cv::Point2f c(0, 0);
    for (const auto &p : pts) c += p;
    c *= 1.0f / pts.size();
    std::sort(pts.begin(), pts.end(), [&](const cv::Point2f &a, const cv::Point2f &b) {
        return std::atan2(a.y - c.y, a.x - c.x) < std::atan2(b.y - c.y, b.x - c.x);
    });
    size_t first = 0;
    for (size_t i = 1; i < pts.size(); i++) {
        if (pts[i].x + pts[i].y < pts[first].x + pts[first].y) first = i;
    }
    std::rotate(pts.begin(), pts.begin() + first, pts.end());
    return pts;
}

// Line through two points as a*x + b*y = c.
bool intersect(const cv::Point2f &p1, const cv::Point2f &p2, const cv::Point2f &q1, const cv::Point2f &q2,
               cv::Point2f &out) {
    double a1 = p2.y - p1.y, b1 = p1.x - p2.x, c1 = a1 * p1.x + b1 * p1.y;
    double a2 = q2.y - q1.y, b2 = q1.x - q2.x, c2 = a2 * q1.x + b2 * q1.y;
    double det = a1 * b2 - a2 * b1;
    if (std::fabs(det) < 1e-9) return false;
    out.x = static_cast<float>((c1 * b2 - c2 * b1) / det);
    out.y = static_cast<float>((a1 * c2 - a2 * c1) / det);
    return true;
}

double distanceToSegment(const cv::Point2f &p, const cv::Point2f &a, const cv::Point2f &b) {
    cv::Point2f v = b - a, w = p - a;
    double c1 = w.dot(v), c2 = v.dot(v);
    if (c1 <= 0 || c2 <= 0) return cv::norm(p - a);
    if (c2 <= c1) return cv::norm(p - b);
    cv::Point2f pb = a + v * static_cast<float>(c1 / c2);
    return cv::norm(p - pb);
}

// Refines each side of a rough quadrilateral (clockwise order) with a robust line fit through the
// edge points lying along that side, away from the corners; the corners become the intersections
// of neighbouring fitted lines. Returns the rough quad when a fit fails.
std::vector<cv::Point2f> refineQuad(const std::vector<cv::Point2f> &quad, const std::vector<cv::Point> &points) {
    if (points.empty()) return quad;
    std::vector<cv::Point2f> lineA(4), lineB(4);
    for (int s = 0; s < 4; s++) {
        const cv::Point2f &a = quad[s];
        const cv::Point2f &b = quad[(s + 1) % 4];
        double len = cv::norm(b - a);
        double tolerance = std::max(2.0, len * 0.02);
        std::vector<cv::Point2f> onSide;
        for (const auto &cp : points) {
            cv::Point2f p(static_cast<float>(cp.x), static_cast<float>(cp.y));
            cv::Point2f v = b - a;
            double t = (p - a).dot(v) / std::max(1e-9, static_cast<double>(v.dot(v)));
            if (t < 0.1 || t > 0.9) continue;
            if (distanceToSegment(p, a, b) <= tolerance) onSide.push_back(p);
        }
        if (onSide.size() < 5) return quad;
        cv::Vec4f fitted;
        cv::fitLine(onSide, fitted, cv::DIST_HUBER, 0, 0.01, 0.01);
        cv::Point2f dir(fitted[0], fitted[1]), origin(fitted[2], fitted[3]);
        lineA[s] = origin;
        lineB[s] = origin + dir * 100.0f;
    }
    std::vector<cv::Point2f> refined(4);
    for (int corner = 0; corner < 4; corner++) {
        // Corner k joins side k-1 (ending at it) and side k (starting at it).
        int before = (corner + 3) % 4;
        if (!intersect(lineA[before], lineB[before], lineA[corner], lineB[corner], refined[corner])) return quad;
        if (cv::norm(refined[corner] - quad[corner]) > 10.0) return quad;
    }
    return refined;
}

// A binary image whose contours may outline the page, and the one-pixel edges the outline is
// refined against (empty: refine against the contour itself).
struct EdgeMap {
    cv::Mat regions;
    cv::Mat thinEdges;
};

// Edge maps tried in turn for contours of the page.
std::vector<EdgeMap> edgeMaps(const cv::Mat &rgba) {
    std::vector<EdgeMap> maps;
    cv::Mat gray = toGray(rgba);
    cv::Mat blurred;
    cv::GaussianBlur(gray, blurred, cv::Size(5, 5), 0);

    // Otsu split of light page against dark background (or the reverse).
    cv::Mat otsu;
    cv::threshold(blurred, otsu, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::morphologyEx(otsu, otsu, cv::MORPH_OPEN, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(3, 3)));
    maps.push_back({otsu, cv::Mat()});

    // Canny on the gray image, thresholds from the median, closed so that edges join up.
    std::vector<uchar> values(blurred.begin<uchar>(), blurred.end<uchar>());
    std::nth_element(values.begin(), values.begin() + values.size() / 2, values.end());
    double median = values[values.size() / 2];
    double lower = std::max(10.0, 0.66 * median), upper = std::max(30.0, std::min(255.0, 1.33 * median));
    cv::Mat canny, cannyClosed;
    cv::Canny(blurred, canny, lower / 2, upper);
    cv::dilate(canny, cannyClosed, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(3, 3)));
    maps.push_back({cannyClosed, canny});

    // Strongest colour gradient, for pages whose brightness is close to the background's.
    std::vector<cv::Mat> channels = rgbChannels(rgba);
    cv::Mat colourEdges = cv::Mat::zeros(gray.size(), CV_8U);
    for (auto &ch : channels) {
        cv::Mat b, e;
        cv::GaussianBlur(ch, b, cv::Size(5, 5), 0);
        cv::Canny(b, e, 20, 60);
        cv::bitwise_or(colourEdges, e, colourEdges);
    }
    cv::Mat colourClosed;
    cv::dilate(colourEdges, colourClosed, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(3, 3)));
    maps.push_back({colourClosed, colourEdges});
    return maps;
}

// Largest convex quadrilateral found among the contours of the edge maps, clockwise from the
// top-left, in detection-image pixels. Returns false when none covers enough of the image.
bool findPageQuad(const cv::Mat &rgba, std::vector<cv::Point2f> &best, cv::Mat &edgesOut) {
    const double imageArea = static_cast<double>(rgba.cols) * rgba.rows;
    double bestArea = 0;
    std::vector<EdgeMap> maps = edgeMaps(rgba);
    edgesOut = maps[1].thinEdges;
    for (const EdgeMap &map : maps) {
        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(map.regions.clone(), contours, cv::RETR_LIST, cv::CHAIN_APPROX_NONE);
        std::vector<cv::Point> thinPoints;
        if (!map.thinEdges.empty()) cv::findNonZero(map.thinEdges, thinPoints);
        for (const auto &contour : contours) {
            double area = std::fabs(cv::contourArea(contour));
            // A later candidate must be clearly larger to win, so the first edge map (the most
            // exact outline) keeps near-identical quads found again by the others.
            if (area < imageArea * 0.08 || area > imageArea * 0.995 || area <= bestArea * 1.03) continue;
            double perimeter = cv::arcLength(contour, true);
            std::vector<cv::Point> approx;
            cv::approxPolyDP(contour, approx, 0.02 * perimeter, true);
            if (approx.size() != 4) {
                // A slightly rounded or ragged outline: try its convex hull.
                std::vector<cv::Point> hull;
                cv::convexHull(contour, hull);
                cv::approxPolyDP(hull, approx, 0.02 * cv::arcLength(hull, true), true);
            }
            if (approx.size() != 4 || !cv::isContourConvex(approx)) continue;
            std::vector<cv::Point2f> quad;
            for (const auto &p : approx) quad.emplace_back(static_cast<float>(p.x), static_cast<float>(p.y));
            quad = orderClockwise(quad);
            double quadArea = polygonArea(quad);
            if (quadArea <= bestArea * 1.03 || quadArea < imageArea * 0.08) continue;
            // The contour must actually follow the quad, not just be enclosed by it.
            if (area < quadArea * 0.85) continue;
            bestArea = quadArea;
            best = refineQuad(quad, map.thinEdges.empty() ? contour : thinPoints);
        }
    }
    return bestArea > 0;
}

// Segments (x1, y1, x2, y2) along each side of the page, in detection pixels: the fitted side
// itself first, then Hough segments near that side and roughly parallel to it. Horizontal
// segments run left to right, vertical ones top to bottom.
void edgeLines(const cv::Mat &edges, const std::vector<cv::Point2f> &quad, std::vector<cv::Vec4f> sides[4]) {
    // quad is clockwise: side 0 top (tl->tr), 1 right (tr->br), 2 bottom (br->bl), 3 left (bl->tl).
    auto normalised = [](cv::Point2f a, cv::Point2f b, bool horizontal) {
        if (horizontal ? (a.x > b.x) : (a.y > b.y)) std::swap(a, b);
        return cv::Vec4f(a.x, a.y, b.x, b.y);
    };
    for (int s = 0; s < 4; s++) {
        sides[s].push_back(normalised(quad[s], quad[(s + 1) % 4], s % 2 == 0));
    }

    std::vector<cv::Vec4i> segments;
    int minSide = std::min(edges.cols, edges.rows);
    cv::HoughLinesP(edges, segments, 1, CV_PI / 180, std::max(20, minSide / 10), minSide * 0.1, 10);
    std::sort(segments.begin(), segments.end(), [](const cv::Vec4i &a, const cv::Vec4i &b) {
        return std::hypot(a[2] - a[0], a[3] - a[1]) > std::hypot(b[2] - b[0], b[3] - b[1]);
    });
    const size_t maxPerSide = 8;
    double near = std::max(8.0, minSide * 0.08);
    for (const auto &seg : segments) {
        cv::Point2f p1(static_cast<float>(seg[0]), static_cast<float>(seg[1]));
        cv::Point2f p2(static_cast<float>(seg[2]), static_cast<float>(seg[3]));
        cv::Point2f mid = (p1 + p2) * 0.5f;
        cv::Point2f d = p2 - p1;
        double segLen = cv::norm(d);
        if (segLen < 1) continue;
        for (int s = 0; s < 4; s++) {
            cv::Point2f a = quad[s], b = quad[(s + 1) % 4];
            cv::Point2f sd = b - a;
            double sideLen = cv::norm(sd);
            if (sideLen < 1) continue;
            double cosAngle = std::fabs(d.dot(sd)) / (segLen * sideLen);
            if (cosAngle < std::cos(CV_PI / 12)) continue;  // within 15 degrees
            if (distanceToSegment(mid, a, b) > near) continue;
            if (sides[s].size() < maxPerSide + 1) sides[s].push_back(normalised(p1, p2, s % 2 == 0));
            break;
        }
    }
}

jfloatArray toJava(JNIEnv *env, const std::vector<float> &values) {
    jfloatArray array = env->NewFloatArray(static_cast<jsize>(values.size()));
    if (array != nullptr && !values.empty()) {
        env->SetFloatArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    }
    return array;
}

// ---------------------------------------------------------------------------------------------
// Enhancement

// Divides a channel by a smooth estimate of its background (the page's paper), so that uneven
// lighting and shadows become flat white while darker marks keep their relative darkness.
cv::Mat flattenIllumination(const cv::Mat &channel) {
    int minSide = std::min(channel.cols, channel.rows);
    int k = std::max(7, (minSide / 30) | 1);
    cv::Mat background;
    // Closing removes text and lines (dark, thin) and leaves the paper brightness.
    cv::morphologyEx(channel, background, cv::MORPH_CLOSE,
                     cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(k, k)));
    cv::GaussianBlur(background, background, cv::Size(k, k), 0);
    cv::Mat channelF, backgroundF, out;
    channel.convertTo(channelF, CV_32F);
    background.convertTo(backgroundF, CV_32F);
    cv::max(backgroundF, 1.0, backgroundF);
    cv::divide(channelF, backgroundF, out, 255.0);
    out.convertTo(out, CV_8U);
    return out;
}

cv::Mat unsharp(const cv::Mat &channel) {
    cv::Mat blurred, out;
    cv::GaussianBlur(channel, blurred, cv::Size(0, 0), 2.0);
    cv::addWeighted(channel, 1.6, blurred, -0.6, 0, out);
    return out;
}

}  // namespace

// ---------------------------------------------------------------------------------------------
// JNI entry points

extern "C" {

/*
 * private static native float[][] nativeDetectPageBorder(long srcAddr, int originalWidth,
 *                                                        int originalHeight, float scale);
 * Returns {corners (TL, TR, BL, BR as x, y), top, left, bottom, right lines (x1, y1, x2, y2)...},
 * all in original-image pixels: detection pixel / scale, clamped to [0, width] x [0, height].
 */
JNIEXPORT jobjectArray JNICALL
Java_com_elvotia_app_PSOpenCV_nativeDetectPageBorder(JNIEnv *env, jclass, jlong srcAddr, jint originalWidth,
                                                     jint originalHeight, jfloat scale) {
    cv::Mat *src = matFromAddress(env, srcAddr, "source", true);
    if (src == nullptr) return nullptr;

    std::vector<float> corners;
    std::vector<float> lineValues[4];  // top, left, bottom, right
    bool ok = guarded(env, [&]() {
        cv::Mat rgba = toRgba(*src);
        double width = originalWidth > 0 ? originalWidth : rgba.cols;
        double height = originalHeight > 0 ? originalHeight : rgba.rows;
        double factor = scale > 0 ? 1.0 / scale : width / rgba.cols;

        auto toOriginal = [&](const cv::Point2f &p) {
            double x = std::min(std::max(p.x * factor, 0.0), width);
            double y = std::min(std::max(p.y * factor, 0.0), height);
            return cv::Point2f(static_cast<float>(x), static_cast<float>(y));
        };

        std::vector<cv::Point2f> quad;
        cv::Mat edges;
        if (findPageQuad(rgba, quad, edges)) {
            std::vector<cv::Vec4f> sides[4];
            edgeLines(edges, quad, sides);
            // Java order: top, left, bottom, right; sides[] is top, right, bottom, left.
            const int javaOrder[4] = {0, 3, 2, 1};
            for (int j = 0; j < 4; j++) {
                for (const auto &seg : sides[javaOrder[j]]) {
                    cv::Point2f a = toOriginal(cv::Point2f(seg[0], seg[1]));
                    cv::Point2f b = toOriginal(cv::Point2f(seg[2], seg[3]));
                    lineValues[j].insert(lineValues[j].end(), {a.x, a.y, b.x, b.y});
                }
            }
            cv::Point2f tl = toOriginal(quad[0]), tr = toOriginal(quad[1]);
            cv::Point2f br = toOriginal(quad[2]), bl = toOriginal(quad[3]);
            corners = {tl.x, tl.y, tr.x, tr.y, bl.x, bl.y, br.x, br.y};
        } else {
            // Nothing page-like found: the whole image, and no candidate lines.
            float w = static_cast<float>(width), h = static_cast<float>(height);
            corners = {0, 0, w, 0, 0, h, w, h};
        }
    });
    if (!ok) return nullptr;

    jclass floatArrayClass = env->FindClass("[F");
    if (floatArrayClass == nullptr) return nullptr;
    jobjectArray result = env->NewObjectArray(5, floatArrayClass, nullptr);
    if (result == nullptr) return nullptr;
    jfloatArray cornersArray = toJava(env, corners);
    env->SetObjectArrayElement(result, 0, cornersArray);
    env->DeleteLocalRef(cornersArray);
    for (int j = 0; j < 4; j++) {
        jfloatArray linesArray = toJava(env, lineValues[j]);
        env->SetObjectArrayElement(result, j + 1, linesArray);
        env->DeleteLocalRef(linesArray);
    }
    return result;
}

/*
 * public static native void perspectiveTransformRect(Context, long srcAddr, long dstAddr,
 *     float tlX, float tlY, float trX, float trY, float blX, float blY, float brX, float brY,
 *     float maxSide);
 * Maps the quadrilateral onto an upright rectangle whose width is the longer of the top and
 * bottom sides and whose height is the longer of the left and right sides, scaled down (keeping
 * the aspect) so that neither exceeds maxSide. dst becomes RGBA 8UC4 of that size.
 */
JNIEXPORT void JNICALL
Java_com_elvotia_app_PSOpenCV_perspectiveTransformRect(JNIEnv *env, jclass, jobject, jlong srcAddr, jlong dstAddr,
                                                       jfloat tlX, jfloat tlY, jfloat trX, jfloat trY,
                                                       jfloat blX, jfloat blY, jfloat brX, jfloat brY,
                                                       jfloat maxSide) {
    cv::Mat *src = matFromAddress(env, srcAddr, "source", true);
    if (src == nullptr) return;
    cv::Mat *dst = matFromAddress(env, dstAddr, "destination", false);
    if (dst == nullptr) return;
    guarded(env, [&]() {
        cv::Point2f tl(tlX, tlY), tr(trX, trY), bl(blX, blY), br(brX, brY);
        double width = std::max(cv::norm(tr - tl), cv::norm(br - bl));
        double height = std::max(cv::norm(bl - tl), cv::norm(br - tr));
        if (maxSide > 0 && std::max(width, height) > maxSide) {
            double shrink = maxSide / std::max(width, height);
            width *= shrink;
            height *= shrink;
        }
        int w = std::max(1, static_cast<int>(std::lround(width)));
        int h = std::max(1, static_cast<int>(std::lround(height)));

        cv::Point2f from[4] = {tl, tr, br, bl};
        cv::Point2f to[4] = {cv::Point2f(0, 0), cv::Point2f(static_cast<float>(w), 0),
                             cv::Point2f(static_cast<float>(w), static_cast<float>(h)),
                             cv::Point2f(0, static_cast<float>(h))};
        cv::Mat transform = cv::getPerspectiveTransform(from, to);
        cv::Mat rgba = toRgba(*src);
        cv::Mat out;
        cv::warpPerspective(rgba, out, transform, cv::Size(w, h), cv::INTER_LINEAR, cv::BORDER_REPLICATE);
        out.copyTo(*dst);
    });
}

/*
 * public static native void enhanceDocument(Context, long srcAddr, long dstAddr, int level,
 *                                           int colorMode);
 * Flattens the lighting so the paper turns white, then stretches contrast. Level 2 also
 * sharpens and stretches harder. colorMode 2 gives gray (written as RGBA with equal channels),
 * anything else keeps colour. dst becomes RGBA 8UC4 of the source size.
 */
JNIEXPORT void JNICALL
Java_com_elvotia_app_PSOpenCV_enhanceDocument(JNIEnv *env, jclass, jobject, jlong srcAddr, jlong dstAddr,
                                              jint level, jint colorMode) {
    cv::Mat *src = matFromAddress(env, srcAddr, "source", true);
    if (src == nullptr) return;
    cv::Mat *dst = matFromAddress(env, dstAddr, "destination", false);
    if (dst == nullptr) return;
    guarded(env, [&]() {
        cv::Mat rgba = toRgba(*src);
        cv::Mat alpha = alphaOf(rgba);
        bool strong = level == 2;
        cv::Mat lut = strong ? levelsLut(60, 215) : levelsLut(25, 235);
        auto enhance = [&](const cv::Mat &channel) {
            cv::Mat out = flattenIllumination(channel);
            if (strong) out = unsharp(out);
            cv::LUT(out, lut, out);
            return out;
        };
        cv::Mat out;
        if (colorMode == 2) {
            cv::Mat gray = enhance(toGray(rgba));
            out = mergeRgba({gray, gray, gray}, alpha);
        } else {
            std::vector<cv::Mat> rgb = rgbChannels(rgba);
            for (auto &ch : rgb) ch = enhance(ch);
            out = mergeRgba(rgb, alpha);
        }
        out.copyTo(*dst);
    });
}

/*
 * public static native void enhancePhoto(Context, long srcAddr, long dstAddr, int blackPoint,
 *                                        int whitePoint, int colorMode);
 * Levels: blackPoint and below become 0, whitePoint and above 255, linear in between, on each
 * RGB channel (colorMode 1) or on the gray image (colorMode 2). When whitePoint <= blackPoint
 * the values are left as they are. dst becomes RGBA 8UC4 of the source size.
 */
JNIEXPORT void JNICALL
Java_com_elvotia_app_PSOpenCV_enhancePhoto(JNIEnv *env, jclass, jobject, jlong srcAddr, jlong dstAddr,
                                           jint blackPoint, jint whitePoint, jint colorMode) {
    cv::Mat *src = matFromAddress(env, srcAddr, "source", true);
    if (src == nullptr) return;
    cv::Mat *dst = matFromAddress(env, dstAddr, "destination", false);
    if (dst == nullptr) return;
    guarded(env, [&]() {
        cv::Mat rgba = toRgba(*src);
        cv::Mat alpha = alphaOf(rgba);
        cv::Mat lut = levelsLut(std::min(std::max(static_cast<int>(blackPoint), 0), 255),
                                std::min(std::max(static_cast<int>(whitePoint), 0), 255));
        cv::Mat out;
        if (colorMode == 2) {
            cv::Mat gray = toGray(rgba);
            cv::LUT(gray, lut, gray);
            out = mergeRgba({gray, gray, gray}, alpha);
        } else {
            std::vector<cv::Mat> rgb = rgbChannels(rgba);
            for (auto &ch : rgb) cv::LUT(ch, lut, ch);
            out = mergeRgba(rgb, alpha);
        }
        out.copyTo(*dst);
    });
}

}  // extern "C"
