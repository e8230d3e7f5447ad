/*
 * Native part of com.galvonex.resonance.audio.AudioHash: a robust audio hash of 16-bit PCM.
 *
 * The channels are averaged to mono and cut into frames of highestOneBit(0.4 * samplerate) samples
 * (2048 at 8000 Hz), advanced by a 32nd of that (64). Each frame is windowed (Hann) and transformed;
 * its energy is taken in 33 bands spaced logarithmically from 300 Hz to 2000 Hz (kept under half
 * the sample rate). From the second frame on, each frame gives one 32-bit value whose bit m is set
 * when (E[n][m] - E[n][m+1]) - (E[n-1][m] - E[n-1][m+1]) > 0. Too few samples give no values.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define BANDS 33
#define LOW_HZ 300.0
#define HIGH_HZ 2000.0

static int highest_one_bit(int value) {
    int bit = 1;
    while (bit <= value / 2) bit <<= 1;
    return value > 0 ? bit : 0;
}

/* In-place radix-2 FFT of n (a power of two) complex values. */
static void fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double angle = -2.0 * M_PI / len;
        double wr = cos(angle), wi = sin(angle);
        for (int start = 0; start < n; start += len) {
            double cr = 1.0, ci = 0.0;
            for (int k = 0; k < len / 2; k++) {
                int a = start + k, b = a + len / 2;
                double tr = re[b] * cr - im[b] * ci;
                double ti = re[b] * ci + im[b] * cr;
                re[b] = re[a] - tr; im[b] = im[a] - ti;
                re[a] += tr; im[a] += ti;
                double next = cr * wr - ci * wi;
                ci = cr * wi + ci * wr;
                cr = next;
            }
        }
    }
}

JNIEXPORT jintArray JNICALL
Java_com_galvonex_resonance_audio_AudioHash_getAudioHash(JNIEnv *env, jobject self, jshortArray samples,
                                                         jint samplerate, jint channels) {
    int length = (*env)->GetArrayLength(env, samples);
    int frame = highest_one_bit((int) (0.4 * samplerate));
    int advance = frame - frame * 31 / 32;
    int count = channels > 0 ? length / channels : 0;
    int frames = (frame > 0 && count >= frame) ? (count - frame) / advance + 1 : 0;
    int values = frames > 1 ? frames - 1 : 0;
    jintArray result = (*env)->NewIntArray(env, values);
    if (values == 0 || result == NULL) return result;

    double *mono = malloc(sizeof(double) * count);
    double *window = malloc(sizeof(double) * frame);
    double *re = malloc(sizeof(double) * frame);
    double *im = malloc(sizeof(double) * frame);
    jint *hash = malloc(sizeof(jint) * values);
    int edges[BANDS + 1];
    double previous[BANDS], energy[BANDS];

    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    for (int i = 0; i < count; i++) {
        double sum = 0;
        for (int c = 0; c < channels; c++) sum += pcm[i * channels + c];
        mono[i] = sum / channels;
    }
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);

    double high = HIGH_HZ < samplerate / 2.0 ? HIGH_HZ : samplerate / 2.0;
    for (int b = 0; b <= BANDS; b++) {
        double hz = LOW_HZ * pow(high / LOW_HZ, (double) b / BANDS);
        edges[b] = (int) (hz * frame / samplerate);
    }
    for (int i = 0; i < frame; i++) window[i] = 0.5 - 0.5 * cos(2.0 * M_PI * i / (frame - 1));

    for (int n = 0; n < frames; n++) {
        for (int i = 0; i < frame; i++) {
            re[i] = mono[n * advance + i] * window[i];
            im[i] = 0;
        }
        fft(re, im, frame);
        for (int b = 0; b < BANDS; b++) {
            energy[b] = 0;
            int last = edges[b + 1] > edges[b] ? edges[b + 1] : edges[b] + 1;
            for (int k = edges[b]; k < last; k++) energy[b] += re[k] * re[k] + im[k] * im[k];
        }
        if (n > 0) {
            unsigned int value = 0;
            for (int m = 0; m < BANDS - 1; m++) {
                double d = (energy[m] - energy[m + 1]) - (previous[m] - previous[m + 1]);
                if (d > 0) value |= 1u << m;
            }
            hash[n - 1] = (jint) value;
        }
        for (int b = 0; b < BANDS; b++) previous[b] = energy[b];
    }

    (*env)->SetIntArrayRegion(env, result, 0, values, hash);
    free(mono); free(window); free(re); free(im); free(hash);
    return result;
}
