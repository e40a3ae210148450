/*
 * Remembers software encoders that could not keep up with a resolution and frame rate, keyed
 * "name|WxH@fps", and moves hardware AVC encoders to the front when such an encoder leads the
 * candidate list. parse decodes a key, slowEncoders filters stored marks by age and pixel rate,
 * and reorder applies that set to a list.
 */
package com.example.bluetoothtest

/**
 * 软件编码器跑不动请求规格时的记忆层。
 *
 * 记忆：key = 编码器名 + 规格（"name|WxH@fps"）；value = 首次判定毫秒。
 * 记录在 [MEMORY_MS] 内有效，且只对像素率不高于当前会话的记录生效。
 * 落地：候选列表首位是记忆中的软件编码器时，把硬件 AVC 提到首位。
 */
object SoftwareEncoderShortfall {
    /** 实锤需要的命中短落窗数 */
    const val SHORT_WINDOWS = 3

    /** 命中短落的达标率上限 */
    const val SHORT_RATIO = 0.8

    /** 源帧 vs 请求规格的容差 */
    const val SOURCE_SLACK = 1.10

    /** 开头不计入证据的预热窗数 */
    const val WARMUP_WINDOWS = 1

    /** 记忆过期毫秒(7 天) */
    const val MEMORY_MS = 7L * 24L * 3600L * 1000L

    /** 记录原因标签 */
    const val REASON = "sw_shortfall_prefers_hw_avc"

    /** 解包记忆 key；格式不对或数值非正时返回 null */
    fun parse(key: String): SoftwareShortfallMark? {
        // Splits at the last '|', so an encoder name containing '|' survives; a key lacking '|',
        // '@' or 'x' gives empty parts that fail toIntOrNull or the name check. Example:
        // "enc|1280x720@30" yields enc, 1280, 720, 30.
        val name = key.substringBeforeLast('|', "")
        val profile = key.substringAfterLast('|', "")
        val size = profile.substringBefore('@', "")
        val fps = profile.substringAfter('@', "").toIntOrNull() ?: return null
        val width = size.substringBefore('x', "").toIntOrNull() ?: return null
        val height = size.substringAfter('x', "").toIntOrNull() ?: return null
        return if (name.isNotEmpty() && width > 0 && height > 0 && fps > 0) {
            SoftwareShortfallMark(name, width, height, fps)
        } else {
            null
        }
    }

    /** 未过期、且像素率不高于本会话规格的记录所对应的编码器名 */
    fun slowEncoders(marks: Map<String, Long>, width: Int, height: Int, fps: Int, nowMs: Long): Set<String> {
        // Long arithmetic avoids Int overflow; a 1280x720@30 session gives 27,648,000, so a
        // 1920x1080@30 mark (62,208,000) is ignored while a 640x480@30 mark applies.
        val sessionRate = width.toLong() * height * fps
        return marks.mapNotNull { (key, markedAt) ->
            val mark = parse(key) ?: return@mapNotNull null
            // A future timestamp gives a negative age and is dropped, as is any mark at or past
            // MEMORY_MS old.
            val age = nowMs - markedAt
            mark.encoderName.takeIf { age in 0L until MEMORY_MS && mark.pixelRate <= sessionRate }
        }.toSet()
    }

    private fun isHardware(codec: VideoCodec): Boolean =
        codec.backend == VideoEncoderBackend.MEDIA_CODEC && codec.hardwareAccelerated

    /**
     * 聚拢：首位是 [slow] 中的软件编码器时，把未被 [excluded] 排除的硬件 AVC 提到前面；无需改动时返回 null。
     * @param enabled 开关
     */
    fun reorder(
        list: List<VideoCodec>,
        enabled: Boolean,
        slow: Set<String>,
        excluded: (VideoCodec) -> Boolean,
    ): List<VideoCodec>? {
        if (!enabled) return null
        val first = list.firstOrNull() ?: return null
        if (isHardware(first) || first.encoderName !in slow) return null
        // Keeps non-excluded hardware encoders with protocolId 4 in their original order and
        // places them ahead of every other entry.
        val avc = list.filter { isHardware(it) && it.protocolId == 4 && !excluded(it) }
        if (avc.isEmpty()) return null
        return avc + list.filterNot { it in avc }
    }
}
