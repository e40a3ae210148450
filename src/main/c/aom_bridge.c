// JNI glue for NativeAomBridge: a libaom AV1 encoder over packed I420 frames (times in µs) and the
// camera-plane copies of the native input path.
#include <aom/aom_encoder.h>
#include <aom/aomcx.h>
#include "video_packets.h"

#define FN(name) Java_com_example_bluetoothtest_NativeAomBridge_##name

typedef struct {
    aom_codec_ctx_t codec;
    aom_codec_enc_cfg_t config;
    int64_t frameDurationUs;
    int frames;
    // The next keyframe's quantizer floor, -1 when none is asked for.
    int keyFrameQuantizer;
} Encoder;

JNIEXPORT jstring JNICALL FN(nativeVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, aom_codec_version_str());
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject self, jint width, jint height, jint fps, jint bitrate,
        jint cpuUsed, jint threads, jboolean qualityMode, jint lagFrames, jboolean variableBitrate,
        jboolean dropFrames, jint aqMode, jboolean tuneSsim, jint noiseSensitivity, jint maxQuantizer,
        jint rateBufferMs, jboolean enableCdef, jint maxReferenceFrames, jboolean realtimeToolProfile) {
    Encoder *encoder = calloc(1, sizeof *encoder);
    aom_codec_enc_cfg_t *config = &encoder->config;
    unsigned int usage = qualityMode ? AOM_USAGE_GOOD_QUALITY : AOM_USAGE_REALTIME;
    if (aom_codec_enc_config_default(aom_codec_av1_cx(), config, usage) != AOM_CODEC_OK) {
        free(encoder);
        return 0;
    }
    config->g_w = width;
    config->g_h = height;
    config->g_timebase.num = 1;
    config->g_timebase.den = 1000000;
    config->g_threads = threads;
    config->g_pass = AOM_RC_ONE_PASS;
    config->g_lag_in_frames = lagFrames;
    config->rc_end_usage = variableBitrate ? AOM_VBR : AOM_CBR;
    config->rc_target_bitrate = bitrate / 1000;
    config->rc_dropframe_thresh = dropFrames ? 30 : 0;
    config->rc_max_quantizer = maxQuantizer;
    config->rc_buf_sz = rateBufferMs;
    config->rc_buf_initial_sz = rateBufferMs / 2;
    config->rc_buf_optimal_sz = rateBufferMs * 3 / 5;
    // Keyframes come only first and when the caller forces one.
    config->kf_mode = AOM_KF_DISABLED;
    if (aom_codec_enc_init(&encoder->codec, aom_codec_av1_cx(), config, 0) != AOM_CODEC_OK) {
        free(encoder);
        return 0;
    }
    aom_codec_ctx_t *codec = &encoder->codec;
    aom_codec_control(codec, AOME_SET_CPUUSED, cpuUsed);
    aom_codec_control(codec, AV1E_SET_AQ_MODE, (unsigned int) aqMode);
    aom_codec_control(codec, AOME_SET_TUNING, tuneSsim ? AOM_TUNE_SSIM : AOM_TUNE_PSNR);
    aom_codec_control(codec, AV1E_SET_NOISE_SENSITIVITY, (unsigned int) noiseSensitivity);
    aom_codec_control(codec, AV1E_SET_ENABLE_CDEF, (unsigned int) enableCdef);
    aom_codec_control(codec, AV1E_SET_MAX_REFERENCE_FRAMES, maxReferenceFrames);
    if (realtimeToolProfile) {
        // The tools that cost encode time for little gain on a live camera feed.
        aom_codec_control(codec, AV1E_SET_ENABLE_TPL_MODEL, 0U);
        aom_codec_control(codec, AV1E_SET_DELTAQ_MODE, 0U);
        aom_codec_control(codec, AV1E_SET_ENABLE_ORDER_HINT, 0);
        aom_codec_control(codec, AV1E_SET_ENABLE_OBMC, 0U);
        aom_codec_control(codec, AV1E_SET_ENABLE_WARPED_MOTION, 0);
        aom_codec_control(codec, AV1E_SET_ENABLE_GLOBAL_MOTION, 0);
        aom_codec_control(codec, AV1E_SET_ENABLE_REF_FRAME_MVS, 0);
        aom_codec_control(codec, AV1E_SET_ENABLE_RESTORATION, 0U);
        aom_codec_control(codec, AV1E_SET_COEFF_COST_UPD_FREQ, 3U);
        aom_codec_control(codec, AV1E_SET_MODE_COST_UPD_FREQ, 3U);
        aom_codec_control(codec, AV1E_SET_MV_COST_UPD_FREQ, 3U);
    }
    encoder->frameDurationUs = 1000000 / (fps > 0 ? fps : 30);
    encoder->keyFrameQuantizer = -1;
    return (jlong) (intptr_t) encoder;
}

static jobjectArray encode(JNIEnv *env, Encoder *encoder, aom_image_t *image, int64_t pts, aom_enc_frame_flags_t flags) {
    int floored = encoder->keyFrameQuantizer >= 0 && image != NULL && (encoder->frames == 0 || flags & AOM_EFLAG_FORCE_KF);
    unsigned int minQuantizer = encoder->config.rc_min_quantizer;
    if (floored) {
        encoder->config.rc_min_quantizer = encoder->keyFrameQuantizer < (int) encoder->config.rc_max_quantizer
                ? (unsigned int) encoder->keyFrameQuantizer : encoder->config.rc_max_quantizer;
        aom_codec_enc_config_set(&encoder->codec, &encoder->config);
    }
    aom_codec_err_t result = aom_codec_encode(&encoder->codec, image, pts, encoder->frameDurationUs, flags);
    if (floored) {
        encoder->config.rc_min_quantizer = minQuantizer;
        aom_codec_enc_config_set(&encoder->codec, &encoder->config);
        encoder->keyFrameQuantizer = -1;
    }
    if (result != AOM_CODEC_OK) {
        throw_state(env, aom_codec_error(&encoder->codec));
        return NULL;
    }
    if (image != NULL) encoder->frames++;
    Packets packets = {0};
    aom_codec_iter_t iterator = NULL;
    const aom_codec_cx_pkt_t *packet;
    while ((packet = aom_codec_get_cx_data(&encoder->codec, &iterator)) != NULL) {
        if (packet->kind != AOM_CODEC_CX_FRAME_PKT) continue;
        int quantizer = -1;
        aom_codec_control(&encoder->codec, AOME_GET_LAST_QUANTIZER_64, &quantizer);
        packets_add(env, &packets, packet->data.frame.buf, packet->data.frame.sz, packet->data.frame.pts,
                packet->data.frame.flags & AOM_FRAME_IS_KEY, quantizer);
    }
    return packets_array(env, &packets);
}

// A layer of 0 or more sets explicit references, which then stay for this encoder: every frame
// predicts from slot 0, which only layer 0 refreshes, so a receiver may drop layer 1 frames. A
// negative layer leaves references to libaom (on an encoder that was never given a layer).
JNIEXPORT jobjectArray JNICALL FN(nativeEncode)(JNIEnv *env, jobject self, jlong handle, jobject i420,
        jlong presentationTimeUs, jboolean forceKeyFrame, jint layer) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    aom_image_t image;
    unsigned char *planes[3];
    int strides[3];
    if (i420_planes(env, i420, encoder->config.g_w, encoder->config.g_h, planes, strides) == NULL) {
        throw_state(env, "I420 buffer is not direct or smaller than the frame");
        return NULL;
    }
    aom_img_wrap(&image, AOM_IMG_FMT_I420, encoder->config.g_w, encoder->config.g_h, 1, planes[0]);
    for (int i = 0; i < 3; i++) {
        image.planes[i] = planes[i];
        image.stride[i] = strides[i];
    }
    if (layer >= 0) {
        aom_svc_ref_frame_config_t references = {{1}, {0}, {layer == 0}};
        aom_codec_control(&encoder->codec, AV1E_SET_SVC_REF_FRAME_CONFIG, &references);
    }
    return encode(env, encoder, &image, presentationTimeUs, forceKeyFrame ? AOM_EFLAG_FORCE_KF : 0);
}

JNIEXPORT jobjectArray JNICALL FN(nativeFlush)(JNIEnv *env, jobject self, jlong handle) {
    return encode(env, (Encoder *) (intptr_t) handle, NULL, -1, 0);
}

JNIEXPORT void JNICALL FN(nativeSetBitrate)(JNIEnv *env, jobject self, jlong handle, jint bitrate) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    encoder->config.rc_target_bitrate = bitrate / 1000;
    aom_codec_enc_config_set(&encoder->codec, &encoder->config);
}

JNIEXPORT void JNICALL FN(nativeSetKeyFrameQuantizerReference)(JNIEnv *env, jobject self, jlong handle,
        jint quantizer) {
    ((Encoder *) (intptr_t) handle)->keyFrameQuantizer = quantizer;
}

JNIEXPORT void JNICALL FN(nativeSetMaxInterBitratePct)(JNIEnv *env, jobject self, jlong handle, jint percent) {
    aom_codec_control(&((Encoder *) (intptr_t) handle)->codec, AV1E_SET_MAX_INTER_BITRATE_PCT, (unsigned int) percent);
}

JNIEXPORT void JNICALL FN(nativeSetCpuUsed)(JNIEnv *env, jobject self, jlong handle, jint cpuUsed) {
    aom_codec_control(&((Encoder *) (intptr_t) handle)->codec, AOME_SET_CPUUSED, cpuUsed);
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    aom_codec_destroy(&encoder->codec);
    free(encoder);
}

// The address of a direct buffer when every sample of a width x height plane at offset, with the
// given strides, lies below limit and limit within the buffer (YuvPlaneCopy.planeEnd's rule); else
// null.
static unsigned char *plane(JNIEnv *env, jobject buffer, int offset, int limit, int rowStride, int pixelStride,
        int width, int height) {
    unsigned char *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (base == NULL || offset < 0 || rowStride <= 0 || pixelStride <= 0 || width <= 0 || height <= 0) return NULL;
    int64_t rowSpan = (int64_t) (width - 1) * pixelStride + 1;
    if (rowSpan > rowStride && height > 1) return NULL;
    int64_t end = offset + (int64_t) (height - 1) * rowStride + rowSpan;
    if (end > limit || limit > (*env)->GetDirectBufferCapacity(env, buffer)) return NULL;
    return base + offset;
}

// Copies the centred crop of a source plane that has the target's aspect ratio into a packed
// target plane, nearest sample, as YuvPlaneCopy.centerCrop and copyPlane do.
static void scale_plane(const unsigned char *source, int rowStride, int pixelStride, int sourceWidth,
        int sourceHeight, unsigned char *target, int targetWidth, int targetHeight) {
    int left = 0, top = 0, width = sourceWidth, height = sourceHeight;
    if ((int64_t) sourceWidth * targetHeight > (int64_t) targetWidth * sourceHeight) {
        width = (int) ((int64_t) sourceHeight * targetWidth / targetHeight);
        left = (sourceWidth - width) / 2;
    } else {
        height = (int) ((int64_t) sourceWidth * targetHeight / targetWidth);
        top = (sourceHeight - height) / 2;
    }
    for (int ty = 0; ty < targetHeight; ty++) {
        const unsigned char *row = source + (size_t) (top + (int64_t) ty * height / targetHeight) * rowStride;
        for (int tx = 0; tx < targetWidth; tx++) {
            target[(size_t) ty * targetWidth + tx] = row[(size_t) (left + (int64_t) width * tx / targetWidth) * pixelStride];
        }
    }
}

// Each offset points at the visible region's first sample of its plane; the visible
// sourceWidth x sourceHeight frame (chroma ceil-halved) becomes a packed targetWidth x targetHeight
// I420 frame from the start of targetBuffer. False, with nothing written, when a plane or the
// target does not fit its buffer.
JNIEXPORT jboolean JNICALL FN(nativeCopyYuv420ToI420)(JNIEnv *env, jobject self,
        jobject yBuffer, jint yOffset, jint yLimit, jint yRowStride, jint yPixelStride,
        jobject uBuffer, jint uOffset, jint uLimit, jint uRowStride, jint uPixelStride,
        jobject vBuffer, jint vOffset, jint vLimit, jint vRowStride, jint vPixelStride,
        jint sourceWidth, jint sourceHeight, jobject targetBuffer, jint targetWidth, jint targetHeight) {
    int chromaWidth = (sourceWidth + 1) / 2, chromaHeight = (sourceHeight + 1) / 2;
    int targetChromaWidth = (targetWidth + 1) / 2, targetChromaHeight = (targetHeight + 1) / 2;
    const unsigned char *y = plane(env, yBuffer, yOffset, yLimit, yRowStride, yPixelStride, sourceWidth, sourceHeight);
    const unsigned char *u = plane(env, uBuffer, uOffset, uLimit, uRowStride, uPixelStride, chromaWidth, chromaHeight);
    const unsigned char *v = plane(env, vBuffer, vOffset, vLimit, vRowStride, vPixelStride, chromaWidth, chromaHeight);
    unsigned char *planes[3];
    int strides[3];
    if (targetWidth <= 0 || targetHeight <= 0 || y == NULL || u == NULL || v == NULL
            || i420_planes(env, targetBuffer, targetWidth, targetHeight, planes, strides) == NULL) return JNI_FALSE;
    scale_plane(y, yRowStride, yPixelStride, sourceWidth, sourceHeight, planes[0], targetWidth, targetHeight);
    scale_plane(u, uRowStride, uPixelStride, chromaWidth, chromaHeight, planes[1], targetChromaWidth, targetChromaHeight);
    scale_plane(v, vRowStride, vPixelStride, chromaWidth, chromaHeight, planes[2], targetChromaWidth, targetChromaHeight);
    return JNI_TRUE;
}

// Copies a width x height plane sample for sample between two strided layouts; false, with
// nothing written, when either does not fit its buffer.
JNIEXPORT jboolean JNICALL FN(nativeCopyPlane)(JNIEnv *env, jobject self,
        jobject source, jint sourceOffset, jint sourceLimit, jint sourceRowStride, jint sourcePixelStride,
        jobject target, jint targetOffset, jint targetLimit, jint targetRowStride, jint targetPixelStride,
        jint width, jint height) {
    const unsigned char *from = plane(env, source, sourceOffset, sourceLimit, sourceRowStride, sourcePixelStride,
            width, height);
    unsigned char *to = plane(env, target, targetOffset, targetLimit, targetRowStride, targetPixelStride, width, height);
    if (from == NULL || to == NULL) return JNI_FALSE;
    for (int row = 0; row < height; row++) {
        for (int column = 0; column < width; column++) {
            to[(size_t) row * targetRowStride + (size_t) column * targetPixelStride] =
                    from[(size_t) row * sourceRowStride + (size_t) column * sourcePixelStride];
        }
    }
    return JNI_TRUE;
}
