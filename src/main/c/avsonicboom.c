/*
 * libAVsonicboom: the tone decoder behind SBVoiceRecognition.
 *
 * Input is 16-bit little-endian mono PCM. Symbols are windows of WINDOW samples counted from the
 * first sample after a reset. Each window is measured at 17 tones (Goertzel): digit d (0-15) at
 * 18000 + 100 d Hz and the marker at 19700 Hz; the strongest tone is the symbol, unless it holds
 * too small a share of the window's energy, which makes the window silence.
 * A frame is: marker, the payload's bytes as two digits each (high half first), marker. Silence or a
 * marker before a whole byte ends the frame early, and it is dropped.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "com_lordevia_wrapper_SBVoiceRecognition.h"

#define WINDOW 1024
#define TONES 17
#define MARKER 16
#define SILENCE (-1)
#define MAX_PAYLOAD 1024
#define MIN_SHARE 0.4

typedef struct {
    double coeff[TONES];
    double window[WINDOW];
    int filled;
    int has_low_byte;
    unsigned char low_byte;
    int in_frame;
    int high_half;
    int length;
    unsigned char payload[MAX_PAYLOAD];
} decoder;

static void reset(decoder *d) {
    d->filled = 0;
    d->has_low_byte = 0;
    d->in_frame = 0;
    d->high_half = -1;
    d->length = 0;
}

/* The symbol of a whole window: a digit, MARKER or SILENCE. */
static int symbol(const decoder *d) {
    double energy = 0.0, best = 0.0;
    int best_tone = SILENCE;
    for (int i = 0; i < WINDOW; i++) {
        energy += d->window[i] * d->window[i];
    }
    if (energy <= 0.0) {
        return SILENCE;
    }
    for (int t = 0; t < TONES; t++) {
        double s1 = 0.0, s2 = 0.0;
        for (int i = 0; i < WINDOW; i++) {
            double s0 = d->window[i] + d->coeff[t] * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        double power = s1 * s1 + s2 * s2 - d->coeff[t] * s1 * s2;
        if (power > best) {
            best = power;
            best_tone = t;
        }
    }
    /* A pure tone gives power (A N / 2)^2 over energy A^2 N / 2: a share of 1. */
    return 2.0 * best / (WINDOW * energy) < MIN_SHARE ? SILENCE : best_tone;
}

/* Feeds one symbol; returns 1 when it ends a whole frame, whose payload is then in d. */
static int feed(decoder *d, int s) {
    if (s == MARKER) {
        if (d->in_frame && d->high_half < 0 && d->length > 0) {
            d->in_frame = 0;
            return 1;
        }
        /* a start marker, or a marker that cuts a byte short: a new frame starts here */
        d->in_frame = !(d->in_frame && d->high_half >= 0);
        d->high_half = -1;
        d->length = 0;
    } else if (s == SILENCE) {
        d->in_frame = 0;
    } else if (d->in_frame) {
        if (d->high_half < 0) {
            d->high_half = s;
        } else if (d->length < MAX_PAYLOAD) {
            d->payload[d->length++] = (unsigned char) ((d->high_half << 4) | s);
            d->high_half = -1;
        } else {
            d->in_frame = 0;
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_nativeCreate(JNIEnv *env, jclass cls,
                                                                                 jint sample_rate) {
    decoder *d = calloc(1, sizeof(decoder));
    if (d == NULL) {
        return 0;
    }
    for (int t = 0; t < TONES; t++) {
        double frequency = t == MARKER ? 19700.0 : 18000.0 + 100.0 * t;
        d->coeff[t] = 2.0 * cos(2.0 * M_PI * frequency / sample_rate);
    }
    reset(d);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_nativeReset(JNIEnv *env, jclass cls,
                                                                               jlong handle) {
    reset((decoder *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_nativeDestroy(JNIEnv *env, jclass cls,
                                                                                 jlong handle) {
    free((decoder *) (intptr_t) handle);
}

JNIEXPORT jobjectArray JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_nativeDecode(JNIEnv *env, jclass cls,
                                                                                        jlong handle,
                                                                                        jbyteArray data,
                                                                                        jint length) {
    decoder *d = (decoder *) (intptr_t) handle;
    jclass byte_array = (*env)->FindClass(env, "[B");
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray found[8];
    int count = 0;
    for (int i = 0; i < length; i++) {
        unsigned char b = (unsigned char) bytes[i];
        if (!d->has_low_byte) {
            d->low_byte = b;
            d->has_low_byte = 1;
            continue;
        }
        d->has_low_byte = 0;
        d->window[d->filled++] = (short) (d->low_byte | (b << 8));
        if (d->filled == WINDOW) {
            d->filled = 0;
            if (feed(d, symbol(d)) && count < 8) {
                found[count] = (*env)->NewByteArray(env, d->length);
                (*env)->SetByteArrayRegion(env, found[count], 0, d->length, (const jbyte *) d->payload);
                count++;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jobjectArray frames = (*env)->NewObjectArray(env, count, byte_array, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, frames, i, found[i]);
    }
    return frames;
}
