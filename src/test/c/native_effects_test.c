/* Checks the native blur on a known picture, run in bands as the effect engine runs it, and the
 * grayscale histogram; pictures can't reach a native buffer from Java under the test host. */
#include <stdio.h>
#include "../../main/c/native_effects.c"

#define W 37
#define H 29

static int passed, failed;

static void check(int ok, const char *what)
{
    if (ok) passed++; else { failed++; printf("FAILED: %s\n", what); }
}

// Plain box blur, the box cropped at the edges, rounded
static void reference_box(const unsigned char *in, unsigned char *out, int rx, int ry)
{
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
            for (int c = 0; c < 4; c++) {
                int sum = 0, n = 0;
                for (int j = y - ry; j <= y + ry; j++)
                    for (int i = x - rx; i <= x + rx; i++)
                        if (j >= 0 && j < H && i >= 0 && i < W) { sum += in[(j * W + i) * 4 + c]; n++; }
                out[(y * W + x) * 4 + c] = (sum + n / 2) / n;
            }
}

int main(void)
{
    static unsigned char picture[W * H * 4], once[W * H * 4], twice[W * H * 4];
    int rows[] = {0, 8, 16, 24, H}, cols[] = {0, 12, 25, W};
    unsigned seed = 7;
    init_mutexes();
    alloc_pixels(3, W, H);
    for (int i = 0; i < W * H * 4; i++) {
        seed = seed * 1103515245 + 12345;
        picture[i] = seed >> 24;
    }
    memcpy(pixels[3], picture, sizeof picture);

    // Row bands, column bands, then blur bands whose halo reaches past their neighbours
    alloc_integral(W, H, 0, 3);
    for (int b = 0; b < 4; b++) integral_band(3, rows[b + 1] - rows[b], 0, rows[b], 5, W);
    alloc_integral(W, H, 1, 3);
    for (int b = 0; b < 3; b++) integral_band(3, H, cols[b], 0, 5, cols[b + 1] - cols[b]);
    for (int b = 0; b < 4; b++) blur_band(0, rows[b], W, rows[b + 1] - rows[b], 3, 9, 2);
    reference_box(picture, once, 3, 9);
    reference_box(once, twice, 3, 9);
    check(memcmp(pixels[3], twice, sizeof twice) == 0, "banded blur, 2 iterations, matches a plain box blur");

    // Luminance (77R + 150G + 29B) >> 8 of every pixel
    int histogram[256] = {0};
    unsigned char gray[] = {255, 255, 255, 0, 10, 200, 40, 0};
    memcpy(pixels[3], gray, sizeof gray);
    histogram_from_gray(3, 2, 1, histogram);
    check(histogram[255] == 1 && histogram[(770 + 30000 + 1160) >> 8] == 1, "grayscale histogram");

    clear_buffers();
    printf("%d passed, %d failed\n", passed, failed);
    return failed != 0;
}
