// JNI glue for NativeOpusBridge over libopus: 16-bit interleaved PCM in little-endian byte arrays,
// handles are the addresses of the structs below.
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) Java_com_example_bluetoothtest_NativeOpusBridge_##name

typedef struct {
    OpusEncoder *encoder;
    int channels;
} Encoder;

typedef struct {
    OpusDecoder *decoder;
    int channels;
} Decoder;

// Failures reach Kotlin as IllegalStateException, which the callers' runCatching turns into a
// fallback to MediaCodec.
static void throw_opus(JNIEnv *env, const char *what, int error) {
    char message[128];
    snprintf(message, sizeof message, "%s: %s", what, opus_strerror(error));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jstring JNICALL FN(nativeOpusVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jlong JNICALL FN(nativeEncoderCreateEx)(JNIEnv *env, jobject self, jint sampleRate, jint channels,
        jint bitRate, jint complexity, jint fecLossPercent, jboolean dtx, jboolean constrainedVbr,
        jint application, jboolean speechSignal) {
    int error = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(sampleRate, channels, application, &error);
    if (error != OPUS_OK) {
        throw_opus(env, "opus_encoder_create", error);
        return 0;
    }
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitRate));
    opus_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity));
    // A negative loss percent means in-band FEC is off.
    opus_encoder_ctl(encoder, OPUS_SET_INBAND_FEC(fecLossPercent >= 0));
    opus_encoder_ctl(encoder, OPUS_SET_PACKET_LOSS_PERC(fecLossPercent >= 0 ? fecLossPercent : 0));
    opus_encoder_ctl(encoder, OPUS_SET_DTX(dtx ? 1 : 0));
    opus_encoder_ctl(encoder, OPUS_SET_VBR(1));
    opus_encoder_ctl(encoder, OPUS_SET_VBR_CONSTRAINT(constrainedVbr ? 1 : 0));
    if (speechSignal) opus_encoder_ctl(encoder, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    Encoder *handle = malloc(sizeof *handle);
    handle->encoder = encoder;
    handle->channels = channels;
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL FN(nativeEncoderCreate)(JNIEnv *env, jobject self, jint sampleRate, jint channels,
        jint bitRate, jint complexity, jint fecLossPercent, jboolean dtx, jboolean constrainedVbr) {
    // The plain create is the VoIP encoder without the speech hint.
    return FN(nativeEncoderCreateEx)(env, self, sampleRate, channels, bitRate, complexity, fecLossPercent, dtx,
            constrainedVbr, OPUS_APPLICATION_VOIP, JNI_FALSE);
}

JNIEXPORT void JNICALL FN(nativeEncoderDestroy)(JNIEnv *env, jobject self, jlong handle) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    opus_encoder_destroy(encoder->encoder);
    free(encoder);
}

JNIEXPORT jint JNICALL FN(nativeEncoderLookahead)(JNIEnv *env, jobject self, jlong handle) {
    opus_int32 lookahead = 0;
    opus_encoder_ctl(((Encoder *) (intptr_t) handle)->encoder, OPUS_GET_LOOKAHEAD(&lookahead));
    return lookahead;
}

JNIEXPORT jint JNICALL FN(nativeEncoderSetLossPercent)(JNIEnv *env, jobject self, jlong handle, jint percent) {
    return opus_encoder_ctl(((Encoder *) (intptr_t) handle)->encoder, OPUS_SET_PACKET_LOSS_PERC(percent));
}

// Returns the packet's length in output.
JNIEXPORT jint JNICALL FN(nativeEncode)(JNIEnv *env, jobject self, jlong handle, jbyteArray pcm,
        jint frameSamples, jbyteArray output) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    if ((*env)->GetArrayLength(env, pcm) < frameSamples * encoder->channels * 2) {
        throw_opus(env, "nativeEncode: pcm shorter than the frame", OPUS_BAD_ARG);
        return 0;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int length = opus_encode(encoder->encoder, (const opus_int16 *) in, frameSamples, (unsigned char *) out,
            (*env)->GetArrayLength(env, output));
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    if (length < 0) throw_opus(env, "opus_encode", length);
    return length;
}

JNIEXPORT jint JNICALL FN(nativePacketSamples)(JNIEnv *env, jobject self, jbyteArray packet, jint packetLength,
        jint sampleRate) {
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    int samples = opus_packet_get_nb_samples((const unsigned char *) data, packetLength, sampleRate);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    return samples;
}

// 1 when the packet's first SILK frame carries LBRR (FEC) data, 0 when not, a negative opus error
// when the packet does not parse. libopus 1.3 has no opus_packet_has_lbrr, so the LBRR flags are
// read as 1.5 does: one bit per 20 ms SILK frame after each channel's VAD bits.
JNIEXPORT jint JNICALL FN(nativePacketHasFec)(JNIEnv *env, jobject self, jbyteArray packet, jint packetLength) {
    if (packetLength < 1) return OPUS_INVALID_PACKET;
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    const unsigned char *bytes = (const unsigned char *) data;
    const unsigned char *frames[48];
    opus_int16 sizes[48];
    int result = 0;
    // A set top bit of the TOC byte marks a CELT-only packet, which has no LBRR.
    if (!(bytes[0] & 0x80)) {
        int silkFrames = opus_packet_get_samples_per_frame(bytes, 48000) / 960;
        if (silkFrames < 1) silkFrames = 1;
        result = opus_packet_parse(bytes, packetLength, NULL, frames, sizes, NULL);
        if (result > 0) {
            result = sizes[0] > 0 && ((frames[0][0] >> (7 - silkFrames)) & 1);
            if (sizes[0] > 0 && opus_packet_get_nb_channels(bytes) == 2) {
                result = result || ((frames[0][0] >> (6 - 2 * silkFrames)) & 1);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    return result;
}

JNIEXPORT jlong JNICALL FN(nativeDecoderCreate)(JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    int error = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sampleRate, channels, &error);
    if (error != OPUS_OK) {
        throw_opus(env, "opus_decoder_create", error);
        return 0;
    }
    Decoder *handle = malloc(sizeof *handle);
    handle->decoder = decoder;
    handle->channels = channels;
    return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL FN(nativeDecoderDestroy)(JNIEnv *env, jobject self, jlong handle) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    opus_decoder_destroy(decoder->decoder);
    free(decoder);
}

// A null packet asks for concealment of frameSamples; fec decodes the FEC copy of the lost frame
// before packet. Returns the samples per channel written to output.
JNIEXPORT jint JNICALL FN(nativeDecode)(JNIEnv *env, jobject self, jlong handle, jbyteArray packet,
        jint packetLength, jint frameSamples, jboolean fec, jbyteArray output) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    int room = (*env)->GetArrayLength(env, output) / (2 * decoder->channels);
    if (frameSamples > room) frameSamples = room;
    jbyte *in = packet == NULL ? NULL : (*env)->GetByteArrayElements(env, packet, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int samples = opus_decode(decoder->decoder, (const unsigned char *) in, in == NULL ? 0 : packetLength,
            (opus_int16 *) out, frameSamples, fec ? 1 : 0);
    if (in != NULL) (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    if (samples < 0) throw_opus(env, "opus_decode", samples);
    return samples;
}
