// Shared by the libvpx and libaom bridges: encoded frames collected in C, handed to Kotlin as
// Array<NativeAomPacket>, and the packed I420 layout both encoders read.
#ifndef VIDEO_PACKETS_H
#define VIDEO_PACKETS_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int count;
    jobject items[64];
} Packets;

static void packets_add(JNIEnv *env, Packets *packets, const void *bytes, size_t size, int64_t pts, int keyFrame,
        int quantizer) {
    if (packets->count == 64) return;
    jclass type = (*env)->FindClass(env, "com/example/bluetoothtest/NativeAomPacket");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "([BJZI)V");
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, bytes);
    packets->items[packets->count++] =
            (*env)->NewObject(env, type, init, array, (jlong) pts, (jboolean) (keyFrame != 0), (jint) quantizer);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, type);
}

static jobjectArray packets_array(JNIEnv *env, Packets *packets) {
    jclass type = (*env)->FindClass(env, "com/example/bluetoothtest/NativeAomPacket");
    jobjectArray array = (*env)->NewObjectArray(env, packets->count, type, NULL);
    for (int i = 0; i < packets->count; i++) (*env)->SetObjectArrayElement(env, array, i, packets->items[i]);
    return array;
}

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

// The tightly packed I420 frame of the Kotlin side (YuvPlaneCopy.i420Bytes): Y with stride width,
// then U and V with stride ceil(width / 2) and ceil(height / 2) rows. Null when the buffer is not
// direct or too small.
static unsigned char *i420_planes(JNIEnv *env, jobject buffer, int width, int height, unsigned char *planes[3],
        int strides[3]) {
    unsigned char *base = (*env)->GetDirectBufferAddress(env, buffer);
    int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
    if (base == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) width * height
            + 2L * chromaWidth * chromaHeight) return NULL;
    planes[0] = base;
    planes[1] = base + (size_t) width * height;
    planes[2] = planes[1] + (size_t) chromaWidth * chromaHeight;
    strides[0] = width;
    strides[1] = strides[2] = chromaWidth;
    return base;
}

#endif
