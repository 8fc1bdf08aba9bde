/*
 * The native half of NativeEffects: the CPU blur, the histograms and their matching, pixel
 * read-back and upload, and the GL queries Java doesn't offer.
 *
 * Buffers are numbered, not addressed. Pixel buffers 0..15 (pixels[ref]) hold RGBA, 8 bits a
 * channel, width * height * 4 bytes, rows bottom-up as glReadPixels gives them;
 * allocBitsAndGetPixels (re)allocates one. Integral tables 0..15 (sums[ref]) are a separate set:
 * for each pixel, 4 uint32 sums (one a channel) of the picture above and left of it, inclusive;
 * fastIntegralImage allocates (or reuses) the one its destRef names, at the size allocIntegralImage
 * gave. clearBuffers frees both sets. The mutex guards the slots, since band tasks allocate from
 * worker threads. A band only ever writes its own rows (row pass, blur) or columns (column pass),
 * and the blur reads only the finished table, so no band reads another band's output.
 * A stored program binary is its GL format (4 bytes) followed by the binary itself.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <EGL/egl.h>
#include <GLES2/gl2.h>
#include <GLES2/gl2ext.h>

#define SLOTS 16

static pthread_mutex_t slotMutex;
static unsigned char *pixels[SLOTS];
static int pixelsSize[SLOTS];
static uint32_t *sums[SLOTS];
static int sumsSize[SLOTS];

// The integral image being built (allocIntegralImage), and the table the blur reads
static int picWidth, picHeight, picSrc, picPass, picTable;

static void init_mutexes(void)
{
    pthread_mutex_init(&slotMutex, NULL);
}

static void alloc_pixels(int ref, int width, int height)
{
    pthread_mutex_lock(&slotMutex);
    if (pixelsSize[ref] != width * height * 4) {
        free(pixels[ref]);
        pixels[ref] = calloc(width * height, 4);
        pixelsSize[ref] = width * height * 4;
    }
    pthread_mutex_unlock(&slotMutex);
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels[ref]);
}

static void clear_buffers(void)
{
    pthread_mutex_lock(&slotMutex);
    for (int i = 0; i < SLOTS; i++) {
        free(pixels[i]);
        free(sums[i]);
        pixels[i] = NULL;
        sums[i] = NULL;
        pixelsSize[i] = sumsSize[i] = 0;
    }
    pthread_mutex_unlock(&slotMutex);
}

// Running sums along each row of the region
static void row_sums(const unsigned char *src, uint32_t *s, int W, int x0, int y0, int w, int h)
{
    for (int y = y0; y < y0 + h; y++) {
        uint32_t acc[4] = {0, 0, 0, 0};
        for (int i = (y * W + x0) * 4; i < (y * W + x0 + w) * 4; i++) {
            acc[i & 3] += src[i];
            s[i] = acc[i & 3];
        }
    }
}

// Running sums down each column of the region (over row sums, this completes the table)
static void col_sums(uint32_t *s, int W, int x0, int y0, int w, int h)
{
    for (int y = y0 + 1; y < y0 + h; y++) {
        for (int i = (y * W + x0) * 4; i < (y * W + x0 + w) * 4; i++) {
            s[i] += s[i - W * 4];
        }
    }
}

static void alloc_integral(int width, int height, int pass, int srcRef)
{
    picWidth = width;
    picHeight = height;
    picPass = pass;
    picSrc = srcRef;
}

static void integral_band(int srcRef, int height, int x0, int y0, int destRef, int width)
{
    int size = picWidth * picHeight;
    pthread_mutex_lock(&slotMutex);
    // The first band of a new size allocates; the others find it done
    if (sumsSize[destRef] != size) {
        free(sums[destRef]);
        sums[destRef] = malloc(size * 4 * sizeof(uint32_t));
        sumsSize[destRef] = size;
    }
    picTable = destRef;
    pthread_mutex_unlock(&slotMutex);
    if (picPass == 0) {
        row_sums(pixels[srcRef], sums[destRef], picWidth, x0, y0, width, height);
    } else {
        col_sums(sums[destRef], picWidth, x0, y0, width, height);
    }
}

static uint32_t at(const uint32_t *s, int W, int y, int x, int c)
{
    return y < 0 || x < 0 ? 0 : s[(y * W + x) * 4 + c];
}

// Box average around every pixel of rows ylo..yhi (full width), cropped at the picture's edges,
// rounded. The table's first row is picture row r0, dst's first row is picture row d0.
static void box(const uint32_t *s, int r0, unsigned char *dst, int d0, int W, int H,
                int ylo, int yhi, int rx, int ry)
{
    for (int y = ylo; y <= yhi; y++) {
        int ya = (y - ry < 0 ? 0 : y - ry) - 1 - r0;
        int yb = (y + ry >= H ? H - 1 : y + ry) - r0;
        for (int x = 0; x < W; x++) {
            int xa = (x - rx < 0 ? 0 : x - rx) - 1;
            int xb = x + rx >= W ? W - 1 : x + rx;
            uint32_t n = (yb - ya) * (xb - xa);
            for (int c = 0; c < 4; c++) {
                // Unsigned wrap-around cancels out, the box's sum is exact
                uint32_t sum = at(s, W, yb, xb, c) - at(s, W, ya, xb, c)
                        - at(s, W, yb, xa, c) + at(s, W, ya, xa, c);
                dst[((y - d0) * W + x) * 4 + c] = (sum + n / 2) / n;
            }
        }
    }
}

static int max_int(int a, int b) { return a > b ? a : b; }
static int min_int(int a, int b) { return a < b ? a : b; }

static void blur_band(int x0, int y0, int width, int height, int rx, int ry, int iterations)
{
    int W = picWidth, H = picHeight, last = y0 + height - 1;
    // Each further box needs ry more rows on both sides: the first box covers them all
    int a = max_int(0, y0 - (iterations - 1) * ry);
    int b = min_int(H - 1, last + (iterations - 1) * ry);
    unsigned char *local = malloc((size_t) (b - a + 1) * W * 4);
    uint32_t *table = malloc((size_t) (b - a + 1) * W * 4 * sizeof(uint32_t));
    box(sums[picTable], 0, local, a, W, H, a, b, rx, ry);
    for (int i = 2; i <= iterations; i++) {
        // Rows the previous box made, and the narrower rows this one makes
        int lo = max_int(0, y0 - (iterations - i + 1) * ry);
        int hi = min_int(H - 1, last + (iterations - i + 1) * ry);
        row_sums(local + (size_t) (lo - a) * W * 4, table, W, 0, 0, W, hi - lo + 1);
        col_sums(table, W, 0, 0, W, hi - lo + 1);
        box(table, lo, local, a, W, H, max_int(0, y0 - (iterations - i) * ry),
            min_int(H - 1, last + (iterations - i) * ry), rx, ry);
    }
    for (int y = y0; y <= last; y++) {
        memcpy(pixels[picSrc] + ((size_t) y * W + x0) * 4, local + ((size_t) (y - a) * W + x0) * 4, width * 4);
    }
    free(local);
    free(table);
}

static void histogram_from_y(const unsigned char *y, int length, int *histogram, int step)
{
    for (int i = 0; i < length; i += step) {
        histogram[y[i]]++;
    }
}

static void histogram_from_gray(int ref, int width, int height, int *histogram)
{
    const unsigned char *p = pixels[ref];
    for (int i = 0; i < width * height * 4; i += 4) {
        histogram[(77 * p[i] + 150 * p[i + 1] + 29 * p[i + 2]) >> 8]++;
    }
}

// lut[i] is the first guide entry that reaches the histogram's cumulative share at i
static void match_histogram(const int *histogram, const float *guide, int *lut)
{
    double total = 0, sum = 0;
    for (int i = 0; i < 256; i++) {
        total += histogram[i];
    }
    for (int i = 0; i < 256; i++) {
        sum += histogram[i];
        float cdf = (float) (sum / total);
        int j = 0;
        while (j < 256 && guide[j] < cdf) {
            j++;
        }
        lut[i] = j > 255 ? 255 : j;
    }
}

static int set_program_binary(int program, const unsigned char *bytes, int length)
{
    PFNGLPROGRAMBINARYOESPROC load = (PFNGLPROGRAMBINARYOESPROC) eglGetProcAddress("glProgramBinaryOES");
    GLint linked = GL_FALSE;
    GLenum format;
    if (load == NULL || length < 4) return 0;
    memcpy(&format, bytes, 4);
    load(program, format, bytes + 4, length - 4);
    glGetProgramiv(program, GL_LINK_STATUS, &linked);
    return linked;
}

static int get_program_binary(int program, unsigned char *bytes, int capacity)
{
    PFNGLGETPROGRAMBINARYOESPROC save = (PFNGLGETPROGRAMBINARYOESPROC) eglGetProcAddress("glGetProgramBinaryOES");
    GLsizei written = 0;
    GLenum format = 0;
    if (save == NULL) return -1;
    save(program, capacity - 4, &written, &format, bytes + 4);
    if (written <= 0) return -1;
    memcpy(bytes, &format, 4);
    return written + 4;
}

#define JNI(name) JNICALL Java_com_valrolia_candycamera_effects_NativeEffects_##name

JNIEXPORT void JNI(initMutexes)(JNIEnv *env, jclass cls)
{
    init_mutexes();
}

JNIEXPORT void JNI(allocIntegralImage)(JNIEnv *env, jclass cls, jint width, jint height, jint pass, jint srcRef)
{
    alloc_integral(width, height, pass, srcRef);
}

JNIEXPORT void JNI(allocBitsAndGetPixels)(JNIEnv *env, jclass cls, jint ref, jint width, jint height)
{
    alloc_pixels(ref, width, height);
}

JNIEXPORT void JNI(setPixels)(JNIEnv *env, jclass cls, jint ref, jint width, jint height)
{
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels[ref]);
}

JNIEXPORT void JNI(clearBuffers)(JNIEnv *env, jclass cls)
{
    clear_buffers();
}

JNIEXPORT void JNI(fastIntegralImage)(JNIEnv *env, jclass cls, jint srcRef, jint height, jint x0, jint y0,
                                      jint destRef, jint width)
{
    integral_band(srcRef, height, x0, y0, destRef, width);
}

JNIEXPORT void JNI(fastBlur)(JNIEnv *env, jclass cls, jint x0, jint y0, jint width, jint height,
                             jint radiusX, jint radiusY, jint iterations)
{
    blur_band(x0, y0, width, height, radiusX, radiusY, iterations);
}

JNIEXPORT void JNI(matchHistogram)(JNIEnv *env, jclass cls, jintArray histogram, jfloatArray guide, jintArray lut)
{
    jint *h = (*env)->GetIntArrayElements(env, histogram, NULL);
    jfloat *g = (*env)->GetFloatArrayElements(env, guide, NULL);
    jint *l = (*env)->GetIntArrayElements(env, lut, NULL);
    match_histogram(h, g, l);
    (*env)->ReleaseIntArrayElements(env, lut, l, 0);
    (*env)->ReleaseFloatArrayElements(env, guide, g, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, histogram, h, JNI_ABORT);
}

JNIEXPORT void JNI(histogramFromY)(JNIEnv *env, jclass cls, jbyteArray yBytes, jintArray histogram, jint step)
{
    jbyte *y = (*env)->GetByteArrayElements(env, yBytes, NULL);
    jint *h = (*env)->GetIntArrayElements(env, histogram, NULL);
    histogram_from_y((const unsigned char *) y, (*env)->GetArrayLength(env, yBytes), h, step);
    (*env)->ReleaseIntArrayElements(env, histogram, h, 0);
    (*env)->ReleaseByteArrayElements(env, yBytes, y, JNI_ABORT);
}

JNIEXPORT void JNI(histogramFromGrayscale)(JNIEnv *env, jclass cls, jint ref, jint width, jint height, jintArray histogram)
{
    jint *h = (*env)->GetIntArrayElements(env, histogram, NULL);
    histogram_from_gray(ref, width, height, h);
    (*env)->ReleaseIntArrayElements(env, histogram, h, 0);
}

JNIEXPORT jboolean JNI(isShaderCompilationOk)(JNIEnv *env, jclass cls, jint shader)
{
    GLint status = GL_FALSE;
    glGetShaderiv(shader, GL_COMPILE_STATUS, &status);
    return status == GL_TRUE;
}

JNIEXPORT jint JNI(setProgramBinary)(JNIEnv *env, jclass cls, jint program, jbyteArray bytes, jint length)
{
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    int result = set_program_binary(program, (const unsigned char *) b, length);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNI(getProgramBinary)(JNIEnv *env, jclass cls, jint program, jbyteArray bytes)
{
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    int size = get_program_binary(program, (unsigned char *) b, (*env)->GetArrayLength(env, bytes));
    (*env)->ReleaseByteArrayElements(env, bytes, b, 0);
    return size;
}
