/*
 * integritybc-jni: pre-processes an upright luma crop into the samples that the scanner decodes.
 * For Code 128 the samples are the regions likely to hold a barcode, found by the same rules as
 * the fragment's detectIsles; for Data Matrix (or no format) the whole crop is one sample.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define TILE_SIZE 32
#define MAX_GAP_TILES 5

typedef struct { int left, top, right, bottom; } Rect;

static int variance(const int *values, int n) {
    int mean = 0, sum = 0;
    for (int i = 0; i < n; i++) mean += values[i];
    mean /= n;
    for (int i = 0; i < n; i++) sum += (values[i] - mean) * (values[i] - mean);
    return sum / n;
}

static int min(int a, int b) { return a < b ? a : b; }
static int max(int a, int b) { return a > b ? a : b; }

/* Pads a region by two tiles left, four right and one above and below, clamped to the image. */
static Rect pad(Rect r, int width, int height) {
    r.left = max(0, r.left - TILE_SIZE * 2);
    r.top = max(0, r.top - TILE_SIZE);
    r.right = min(r.right + TILE_SIZE * 4, width);
    r.bottom = min(r.bottom + TILE_SIZE, height);
    return r;
}

/* Finds regions of high-variance tiles; writes at most maxRects of them and returns their count. */
static int detectIsles(const unsigned char *y, int width, int height, Rect *rects, int maxRects) {
    int tilesW = width / TILE_SIZE, tilesH = height / TILE_SIZE, n = 0, rows = 0, count = 0;
    if (tilesW < 2 || tilesH < 2) return 0;
    Rect *tiles = malloc(sizeof(Rect) * (tilesW - 1) * (tilesH - 1));
    Rect *runs = malloc(sizeof(Rect) * (tilesW - 1) * (tilesH - 1));
    int tile[TILE_SIZE * TILE_SIZE], columns[TILE_SIZE];

    /* A tile counts when both its pixels and its column averages vary strongly (bar patterns) */
    for (int i = 0; i < tilesH - 1; i++) {
        for (int j = 0; j < tilesW - 1; j++) {
            for (int k = 0; k < TILE_SIZE; k++)
                for (int l = 0; l < TILE_SIZE; l++)
                    tile[k * TILE_SIZE + l] = y[(i * TILE_SIZE + k) * width + j * TILE_SIZE + l];
            if (variance(tile, TILE_SIZE * TILE_SIZE) < 5000) continue;
            for (int l = 0; l < TILE_SIZE; l++) {
                columns[l] = 0;
                for (int k = 0; k < TILE_SIZE; k++) columns[l] += tile[l + k * TILE_SIZE];
                columns[l] /= TILE_SIZE;
            }
            if (variance(columns, TILE_SIZE) < 3000) continue;
            tiles[n++] = (Rect) {j * TILE_SIZE, i * TILE_SIZE, j * TILE_SIZE + TILE_SIZE, i * TILE_SIZE + TILE_SIZE};
        }
    }

    /* Tiles of one tile row joined into runs across gaps of up to five tiles; lone tiles dropped */
    for (int i = 0; i < n; i++) {
        int j = i + 1, prev = i, span = 1;
        for (; j < n; j++) {
            if (tiles[j].top != tiles[i].top || tiles[j].left - tiles[prev].left > MAX_GAP_TILES * TILE_SIZE) break;
            span = (tiles[j].left - tiles[i].left) / TILE_SIZE + 1;
            prev = j;
        }
        if (span > 1) {
            runs[rows] = tiles[i];
            runs[rows++].right = tiles[i].left + span * TILE_SIZE;
            i = j - 1;
        }
    }

    /* Runs within one tile height below the first run of a group join it */
    for (int l = 0; l < rows && count < maxRects; l++) {
        Rect group = runs[l];
        int last = l;
        for (int j = l + 1; j < rows && runs[j].top - runs[l].top <= TILE_SIZE; j++) {
            group.left = min(group.left, runs[j].left);
            group.right = max(group.right, runs[j].right);
            group.bottom += TILE_SIZE;
            last = j;
        }
        rects[count++] = pad(group, width, height);
        if (last > l) l = last - 1;
    }
    free(tiles);
    free(runs);
    return count;
}

JNIEXPORT jobjectArray JNICALL
Java_ooo_integrity_integrityBarcodeScanner_IntegrityBarcodeScannerFragment_00024Companion_preprocessImages(
        JNIEnv *env, jobject thiz, jbyteArray bytes, jint width, jint height, jintArray imgHeader,
        jboolean isDatamatrix, jboolean isCode128) {
    int maxSamples = (*env)->GetArrayLength(env, imgHeader) / 2, count = 0;
    Rect *rects = malloc(sizeof(Rect) * (maxSamples > 0 ? maxSamples : 1));
    jbyte *luma = (*env)->GetByteArrayElements(env, bytes, NULL);

    if (isCode128 && !isDatamatrix) {
        count = detectIsles((const unsigned char *) luma, width, height, rects, maxSamples);
    } else if (maxSamples > 0) {
        rects[count++] = (Rect) {0, 0, width, height};
    }

    jobjectArray samples = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
    jint *header = (*env)->GetIntArrayElements(env, imgHeader, NULL);
    for (int i = 0; i < count; i++) {
        int w = rects[i].right - rects[i].left, h = rects[i].bottom - rects[i].top;
        jbyteArray sample = (*env)->NewByteArray(env, w * h);
        for (int row = 0; row < h; row++)
            (*env)->SetByteArrayRegion(env, sample, row * w, w, luma + (rects[i].top + row) * width + rects[i].left);
        (*env)->SetObjectArrayElement(env, samples, i, sample);
        (*env)->DeleteLocalRef(env, sample);
        header[2 * i] = w;
        header[2 * i + 1] = h;
    }
    (*env)->ReleaseIntArrayElements(env, imgHeader, header, 0);
    (*env)->ReleaseByteArrayElements(env, bytes, luma, JNI_ABORT);
    free(rects);
    return samples;
}
