// JNI glue for NativeVpxBridge: a realtime libvpx VP9 encoder over packed I420 frames, times in µs.
#include <vpx/vp8cx.h>
#include <vpx/vpx_encoder.h>
#include "video_packets.h"

#define FN(name) Java_com_example_bluetoothtest_NativeVpxBridge_##name

typedef struct {
    vpx_codec_ctx_t codec;
    vpx_codec_enc_cfg_t config;
    int64_t frameDurationUs;
    int frames;
    // The next keyframe's quantizer floor, -1 when none is asked for.
    int keyFrameQuantizer;
} Encoder;

JNIEXPORT jstring JNICALL FN(nativeVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, vpx_codec_version_str());
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject self, jint width, jint height, jint fps, jint bitrate,
        jint cpuUsed, jint threads, jboolean variableBitrate, jboolean dropFrames, jboolean errorResilient,
        jint aqMode, jint maxQuantizer, jint rateBufferMs) {
    Encoder *encoder = calloc(1, sizeof *encoder);
    vpx_codec_enc_cfg_t *config = &encoder->config;
    if (vpx_codec_enc_config_default(vpx_codec_vp9_cx(), config, 0) != VPX_CODEC_OK) {
        free(encoder);
        return 0;
    }
    config->g_w = width;
    config->g_h = height;
    config->g_timebase.num = 1;
    config->g_timebase.den = 1000000;
    config->g_threads = threads;
    config->g_pass = VPX_RC_ONE_PASS;
    config->g_lag_in_frames = 0;
    config->g_error_resilient = errorResilient ? VPX_ERROR_RESILIENT_DEFAULT : 0;
    config->rc_end_usage = variableBitrate ? VPX_VBR : VPX_CBR;
    config->rc_target_bitrate = bitrate / 1000;
    config->rc_dropframe_thresh = dropFrames ? 30 : 0;
    config->rc_max_quantizer = maxQuantizer;
    config->rc_buf_sz = rateBufferMs;
    config->rc_buf_initial_sz = rateBufferMs / 2;
    config->rc_buf_optimal_sz = rateBufferMs * 3 / 5;
    // Keyframes come only first and when the caller forces one.
    config->kf_mode = VPX_KF_DISABLED;
    if (vpx_codec_enc_init(&encoder->codec, vpx_codec_vp9_cx(), config, 0) != VPX_CODEC_OK) {
        free(encoder);
        return 0;
    }
    vpx_codec_control(&encoder->codec, VP8E_SET_CPUUSED, cpuUsed);
    vpx_codec_control(&encoder->codec, VP9E_SET_AQ_MODE, aqMode);
    // Without row multithreading VP9 spreads little work over threads.
    vpx_codec_control(&encoder->codec, VP9E_SET_ROW_MT, 1);
    encoder->frameDurationUs = 1000000 / (fps > 0 ? fps : 30);
    encoder->keyFrameQuantizer = -1;
    return (jlong) (intptr_t) encoder;
}

static jobjectArray encode(JNIEnv *env, Encoder *encoder, vpx_image_t *image, int64_t pts, vpx_enc_frame_flags_t flags) {
    int floored = encoder->keyFrameQuantizer >= 0 && image != NULL && (encoder->frames == 0 || flags & VPX_EFLAG_FORCE_KF);
    unsigned int minQuantizer = encoder->config.rc_min_quantizer;
    if (floored) {
        encoder->config.rc_min_quantizer = encoder->keyFrameQuantizer < (int) encoder->config.rc_max_quantizer
                ? (unsigned int) encoder->keyFrameQuantizer : encoder->config.rc_max_quantizer;
        vpx_codec_enc_config_set(&encoder->codec, &encoder->config);
    }
    vpx_codec_err_t result = vpx_codec_encode(&encoder->codec, image, pts, encoder->frameDurationUs, flags,
            VPX_DL_REALTIME);
    if (floored) {
        encoder->config.rc_min_quantizer = minQuantizer;
        vpx_codec_enc_config_set(&encoder->codec, &encoder->config);
        encoder->keyFrameQuantizer = -1;
    }
    if (result != VPX_CODEC_OK) {
        throw_state(env, vpx_codec_error(&encoder->codec));
        return NULL;
    }
    if (image != NULL) encoder->frames++;
    Packets packets = {0};
    vpx_codec_iter_t iterator = NULL;
    const vpx_codec_cx_pkt_t *packet;
    while ((packet = vpx_codec_get_cx_data(&encoder->codec, &iterator)) != NULL) {
        if (packet->kind != VPX_CODEC_CX_FRAME_PKT) continue;
        int quantizer = -1;
        vpx_codec_control(&encoder->codec, VP8E_GET_LAST_QUANTIZER_64, &quantizer);
        packets_add(env, &packets, packet->data.frame.buf, packet->data.frame.sz, packet->data.frame.pts,
                packet->data.frame.flags & VPX_FRAME_IS_KEY, quantizer);
    }
    return packets_array(env, &packets);
}

JNIEXPORT jobjectArray JNICALL FN(nativeEncode)(JNIEnv *env, jobject self, jlong handle, jobject i420,
        jlong presentationTimeUs, jboolean forceKeyFrame) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    vpx_image_t image;
    unsigned char *planes[3];
    int strides[3];
    if (i420_planes(env, i420, encoder->config.g_w, encoder->config.g_h, planes, strides) == NULL) {
        throw_state(env, "I420 buffer is not direct or smaller than the frame");
        return NULL;
    }
    vpx_img_wrap(&image, VPX_IMG_FMT_I420, encoder->config.g_w, encoder->config.g_h, 1, planes[0]);
    for (int i = 0; i < 3; i++) {
        image.planes[i] = planes[i];
        image.stride[i] = strides[i];
    }
    return encode(env, encoder, &image, presentationTimeUs, forceKeyFrame ? VPX_EFLAG_FORCE_KF : 0);
}

JNIEXPORT jobjectArray JNICALL FN(nativeFlush)(JNIEnv *env, jobject self, jlong handle) {
    return encode(env, (Encoder *) (intptr_t) handle, NULL, -1, 0);
}

JNIEXPORT void JNICALL FN(nativeSetBitrate)(JNIEnv *env, jobject self, jlong handle, jint bitrate) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    encoder->config.rc_target_bitrate = bitrate / 1000;
    vpx_codec_enc_config_set(&encoder->codec, &encoder->config);
}

JNIEXPORT void JNICALL FN(nativeSetCpuUsed)(JNIEnv *env, jobject self, jlong handle, jint cpuUsed) {
    vpx_codec_control(&((Encoder *) (intptr_t) handle)->codec, VP8E_SET_CPUUSED, cpuUsed);
}

JNIEXPORT void JNICALL FN(nativeSetMaxInterBitratePct)(JNIEnv *env, jobject self, jlong handle, jint percent) {
    vpx_codec_control(&((Encoder *) (intptr_t) handle)->codec, VP9E_SET_MAX_INTER_BITRATE_PCT, (unsigned int) percent);
}

JNIEXPORT void JNICALL FN(nativeSetKeyFrameQuantizerReference)(JNIEnv *env, jobject self, jlong handle,
        jint quantizer) {
    ((Encoder *) (intptr_t) handle)->keyFrameQuantizer = quantizer;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    vpx_codec_destroy(&encoder->codec);
    free(encoder);
}
