/*
 * Picks a video size, frame rate and bitrate that fit a link's measured or assumed capacity, the
 * codec and the encoder's speed. Each codec has a table of rungs; every rung has a minimum video
 * bitrate, and the tables run from the smallest, slowest rung to the largest. plan turns a link
 * rate into a video budget and takes the highest rung that the budget covers. evidencePlan and
 * callPlan adjust that link figure or the result to match the evidence available. A second group
 * of functions sets per-size bitrate floors for calls, fits requested settings to camera modes and
 * grades a running bitrate as OK, soft or starved.
 */
package com.example.bluetoothtest

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object AutoQualityLadder {
    /**
     * Applied to the video part of the wire rate: it multiplies video plus per-frame overhead in
     * wireKbps, and videoBudgetKbps divides by it.
     */
    const val FRAMING = 1.076
    const val UTILISATION = 0.85
    const val LINK_CHANGE_RESTART_FRACTION = 0.6
    /**
     * Per-frame overhead in kbps, added once for each frame per second, so 15 FPS adds 9.6 kbps
     * before FRAMING.
     */
    const val RECORD_KBPS_PER_FPS = 0.64
    const val PDUS_PER_EVENT_1M = 2
    const val ASSUMED_LINK_KBPS = 300
    const val OPUS32_WIRE_KBPS = 50
    const val OPUS16_WIRE_KBPS = 34
    const val CALL_DIRECTION_SHARE = 0.5
    const val STRONG_MIN_ENCODE_MARGIN = 1.5
    const val MAX_ENCODE_LOAD = 0.8
    const val MAX_UNCONFIRMED_FPS = 15
    const val PROBE_ONLY_MAX_VIDEO_KBPS = 140
    const val PROBE_ONLY_MAX_PIXELS = 426L * 240L
    const val PROBE_ONLY_VIDEO_FRACTION = 0.30
    const val MIN_VIDEO_KBPS = 40
    const val STREAM_CONGESTION_MS = 3_000L
    const val FPS_SEVERE_CONGESTION_MS = 4_000L
    const val STREAM_DOWN_HOLD_MS = 3_000L
    const val STREAM_DOWN_MIN_INTERVAL_MS = 15_000L
    const val STREAM_UP_CLEAN_MS = 30_000L
    const val STREAM_UP_HOLD_MS = 30_000L
    const val STREAM_UP_MIN_INTERVAL_MS = 60_000L
    const val STARVED_FRACTION = 0.5

    /**
     * acceptableBppf returns one of these per codec, and starvation measures against it.
     */
    const val ACCEPTABLE_BPPF_AV1 = 0.050
    const val ACCEPTABLE_BPPF_VP9 = 0.065
    const val ACCEPTABLE_BPPF_H264 = 0.0845

    const val H264_BITS_FACTOR = 1.3
    private const val REFERENCE_PIXELS = 640.0 * 480.0
    private const val FPS_EXPONENT = 0.55
    private const val PIXEL_ALPHA = 0.40
    private const val VIDEO_STEP_KBPS = 5
    const val AUTO_DOWN_HOLD_MS = 1_500L

    /**
     * Rungs are in rising order, so lastOrNull with a condition returns the highest rung that
     * meets it.
     */
    private val AV1_RUNGS: List<AutoRung> = listOf(
        AutoRung(426, 240, 10, minVideoKbps = 40),
        AutoRung(426, 240, 12, minVideoKbps = 60),
        AutoRung(426, 240, 15, minVideoKbps = 95),
        AutoRung(640, 360, 15, minVideoKbps = 150),
        AutoRung(854, 480, 15, minVideoKbps = 430),
        AutoRung(854, 480, 24, minVideoKbps = 700),
        AutoRung(854, 480, 30, minVideoKbps = 930)
    )

    /**
     * Keeps the first five AV1 rungs, up to 854x480 at 15 FPS, and adds 1280x720 at 15 FPS as the
     * top rung in place of the 24 and 30 FPS rungs.
     */
    private val AV1_STRONG_RUNGS: List<AutoRung> =
        AV1_RUNGS.take(5) + AutoRung(1280, 720, 15, minVideoKbps = 480)

    private val VP9_RUNGS: List<AutoRung> = listOf(
        AutoRung(426, 240, 10, minVideoKbps = 40),
        AutoRung(426, 240, 12, minVideoKbps = 60),
        AutoRung(426, 240, 15, minVideoKbps = 95),
        AutoRung(640, 360, 15, minVideoKbps = 175),
        AutoRung(854, 480, 15, minVideoKbps = 330),
        AutoRung(854, 480, 24, minVideoKbps = 850),
        AutoRung(854, 480, 30, minVideoKbps = 1190)
    )

    /**
     * Floors are scaled by 1.3 and truncated, for example 95 becomes 123 and 1190 becomes 1547.
     */
    private val H264_RUNGS: List<AutoRung> = VP9_RUNGS.map { rung ->
        rung.copy(minVideoKbps = (rung.minVideoKbps * H264_BITS_FACTOR).toInt())
    }

    /**
     * Codec 4 always uses the H264 table, and codecs other than 3 and 4 use the VP9 table. Codec 3
     * uses a table chosen by encoder class, and a WEAK class falls back to the VP9 rungs.
     */
    fun rungs(codec: Int, encoderClass: AutoEncoderClass): List<AutoRung> {
        return when (codec) {
            4 -> H264_RUNGS
            3 -> when (encoderClass) {
                AutoEncoderClass.WEAK -> VP9_RUNGS
                AutoEncoderClass.STRONG -> AV1_STRONG_RUNGS
                AutoEncoderClass.STANDARD -> AV1_RUNGS
            }
            else -> VP9_RUNGS
        }
    }

    /**
     * Encoder load, as the share of one second spent encoding. At 20 ms per megapixel, 1280x720 at
     * 15 FPS gives 0.9216 × 20 × 15 / 1000 ≈ 0.28.
     */
    fun encodeLoad(msPerMpx: Double, width: Int, height: Int, fps: Int): Double =
        (width.toLong() * height / 1_000_000.0) * msPerMpx * fps / 1000.0

    /**
     * With load fixed at 15 FPS, a cost of at most about 48.2 ms/Mpx counts as STRONG (720p load ≤
     * 2/3). A cost above about 231.5 ms/Mpx counts as WEAK (360p load > 0.8). A missing or
     * non-positive cost returns null.
     */
    fun encoderClassFromLoad(msPerMpx: Double?): AutoEncoderClass? {
        if (msPerMpx == null || msPerMpx <= 0.0) return null
        if (encodeLoad(msPerMpx, 1280, 720, 15) <= 2.0 / 3.0) {
            return AutoEncoderClass.STRONG
        }
        if (encodeLoad(msPerMpx, 640, 360, 15) > MAX_ENCODE_LOAD) {
            return AutoEncoderClass.WEAK
        }
        return AutoEncoderClass.STANDARD
    }

    /**
     * Drops the rungs whose encode load would pass MAX_ENCODE_LOAD. If none fit, it keeps only the
     * first rung, so callers can rely on a non-empty list.
     */
    fun usableRungs(codec: Int, encoderClass: AutoEncoderClass, encodeMsPerMpx: Double?): List<AutoRung> {
        val table = rungs(codec, encoderClass)
        if (encodeMsPerMpx == null) return table
        val fits = table.filter { rung ->
            encodeLoad(encodeMsPerMpx, rung.width, rung.height, rung.fps) <= MAX_ENCODE_LOAD
        }
        return if (fits.isEmpty()) table.take(1) else fits
    }

    /**
     * For example, 50 kbps × 0.6 gives 30, which is raised to the 40 kbps floor.
     */
    fun linkChangeRestartKbps(startKbps: Int): Int =
        (startKbps * LINK_CHANGE_RESTART_FRACTION).toInt()
            .coerceAtLeast(MIN_VIDEO_KBPS)

    /**
     * slowAv1Cpu wins over any margin. A null margin, or one below 1.5, gives STANDARD.
     */
    fun encoderClass(encodeMarginAt720p15: Double?, slowAv1Cpu: Boolean = false): AutoEncoderClass {
        return when {
            slowAv1Cpu -> AutoEncoderClass.WEAK
            encodeMarginAt720p15 != null && encodeMarginAt720p15 >= STRONG_MIN_ENCODE_MARGIN ->
                AutoEncoderClass.STRONG
            else -> AutoEncoderClass.STANDARD
        }
    }

    fun wireKbps(videoKbps: Int, fps: Int, audioWireKbps: Int): Double =
        (videoKbps + RECORD_KBPS_PER_FPS * fps) * FRAMING + audioWireKbps

    /**
     * Interpolates linearly between 34 kbps at 16 kbps Opus and 50 kbps at 32 kbps, then clamps.
     * 24 000 bps gives 42, and 48 000 bps gives 66, which is clamped to 50.
     */
    fun audioWireKbps(audioBitRateBps: Int): Int {
        val fraction = (audioBitRateBps - 16_000) / 16_000.0
        return (OPUS16_WIRE_KBPS + (OPUS32_WIRE_KBPS - OPUS16_WIRE_KBPS) * fraction)
            .coerceIn(OPUS16_WIRE_KBPS.toDouble(), OPUS32_WIRE_KBPS.toDouble()).toInt()
    }

    /**
     * Reverses wireKbps: it keeps 85 % of the link, removes audio, undoes framing, then removes
     * per-frame overhead. For 300 kbps at 15 FPS, 255 − 50 = 205, 205 / 1.076 ≈ 190.5, and 190.5 −
     * 9.6 → 180. A negative result becomes 0.
     */
    fun videoBudgetKbps(linkKbps: Int, fps: Int, audioWireKbps: Int = OPUS32_WIRE_KBPS): Int =
        floor(((linkKbps * UTILISATION - audioWireKbps) / FRAMING) - RECORD_KBPS_PER_FPS * fps)
            .toInt()
            .coerceAtLeast(0)

    fun plan(
        linkKbps: Int?,
        codec: Int,
        encoderClass: AutoEncoderClass = AutoEncoderClass.STANDARD,
        audioWireKbps: Int = OPUS32_WIRE_KBPS,
        maxVideoKbps: Int = 1500,
        encodeMsPerMpx: Double? = null
    ): AutoPlan {
        // A null or non-positive link uses the assumed 300 kbps, and the plan records that it was
        // assumed.
        val assumed = linkKbps == null || linkKbps <= 0
        val link = if (assumed) ASSUMED_LINK_KBPS else linkKbps!!
        val table = usableRungs(codec, encoderClass, encodeMsPerMpx)
        // Each rung is checked against a budget computed at its own frame rate, because higher FPS
        // costs more overhead. If no rung fits, the plan carries audio only, with no rung and 0
        // video kbps.
        val budgetRung = table.lastOrNull { rung ->
            rung.minVideoKbps <= maxVideoKbps &&
                videoBudgetKbps(link, rung.fps, audioWireKbps) >= rung.minVideoKbps
        } ?: return AutoPlan(
            rung = null,
            videoKbps = 0,
            linkKbps = link,
            linkAssumed = assumed,
            audioWireKbps = audioWireKbps,
            wireKbps = audioWireKbps.toDouble()
        )
        // Uses the whole budget at the chosen rung, capped at maxVideoKbps and rounded down to a
        // multiple of 5. For codec 3 STANDARD at 300 kbps, 640x360@15 (floor 150) gets 180 kbps,
        // and the wire rate is ≈ 254 kbps.
        val videoKbps = min(videoBudgetKbps(link, budgetRung.fps, audioWireKbps), maxVideoKbps)
            .let { it - it % VIDEO_STEP_KBPS }
        return AutoPlan(
            rung = budgetRung,
            videoKbps = videoKbps,
            linkKbps = link,
            linkAssumed = assumed,
            audioWireKbps = audioWireKbps,
            wireKbps = wireKbps(videoKbps, budgetRung.fps, audioWireKbps)
        )
    }

    /**
     * Without confirmation, the rate stays at or below 15 FPS. A rung above that is swapped for
     * the highest earlier rung at ≤15 FPS, or for the first rung. videoKbps is kept and only the
     * wire rate is recomputed.
     */
    private fun unconfirmedFps(base: AutoPlan, table: List<AutoRung>, evidence: String): AutoPlan {
        val rung = base.rung ?: return base.copy(evidence = evidence)
        if (rung.fps <= MAX_UNCONFIRMED_FPS) return base.copy(evidence = evidence)
        val unconfirmed = table.lastOrNull { candidate ->
            candidate.fps <= MAX_UNCONFIRMED_FPS && table.indexOf(candidate) < table.indexOf(rung)
        } ?: table.first()
        return base.copy(
            rung = unconfirmed,
            wireKbps = wireKbps(base.videoKbps, unconfirmed.fps, base.audioWireKbps),
            evidence = evidence
        )
    }

    /**
     * Truncates to whole kbps; 7.5 gives 526.
     */
    fun phyCeilingKbps(intervalMs: Double): Int = (3952.0 / intervalMs).toInt()

    fun evidencePlan(
        probeKbps: Int?,
        phyCeilingKbps: Int?,
        sustainedVideoKbps: Int?,
        codec: Int,
        encoderClass: AutoEncoderClass = AutoEncoderClass.STANDARD,
        audioWireKbps: Int = OPUS32_WIRE_KBPS,
        maxVideoKbps: Int = 1500,
        encodeMsPerMpx: Double? = null
    ): AutoPlan {
        // Non-positive inputs count as absent. The link is the smaller of probe and PHY ceiling,
        // and plan falls back to the assumed link when both are missing.
        val probeNonNull = probeKbps?.takeIf { it > 0 }
        val phy = phyCeilingKbps?.takeIf { it > 0 }
        val sustained = sustainedVideoKbps?.takeIf { it > 0 }
        val link = listOfNotNull(probeNonNull, phy).minOrNull()
        val base = plan(link, codec, encoderClass, audioWireKbps, maxVideoKbps, encodeMsPerMpx)
        val hereRung = base.rung
            ?: return base.copy(
                evidence = if (probeNonNull != null || phy != null) "probe_only" else "assumed"
            )
        // Uses the same filtered table as plan, so indexes and rungs match the base plan.
        val table = usableRungs(codec, encoderClass, encodeMsPerMpx)

        // A sustained delivery rate has the highest priority. The plan drops to the highest rung
        // that the delivered rate covers without growing in pixels or FPS, or to audio only if no
        // rung qualifies.
        if (sustained != null) {
            val delivered = min(base.videoKbps, sustained).let { it - it % VIDEO_STEP_KBPS }
            val smaller = table.lastOrNull { rung ->
                rung.minVideoKbps <= delivered &&
                    rung.pixels <= hereRung.pixels &&
                    rung.fps <= hereRung.fps
            } ?: return base.copy(
                rung = null,
                videoKbps = 0,
                wireKbps = audioWireKbps.toDouble(),
                evidence = "delivered"
            )
            return base.copy(
                rung = smaller,
                videoKbps = delivered,
                wireKbps = wireKbps(delivered, smaller.fps, audioWireKbps),
                evidence = "delivered"
            )
        }

        // With a PHY ceiling but no delivery evidence, the base plan stands but is limited to 15
        // FPS.
        if (phy != null) {
            return unconfirmedFps(base, table, "phy_bound")
        }

        // With only a probe, the start is cautious: 30 % of the budget, clamped to 40–140 kbps, on
        // a rung no larger than 426x240 at ≤15 FPS. A 180 kbps base gives 54 kbps, so the rung is
        // 426x240@10 and the rate is rounded to 50.
        if (probeNonNull != null) {
            val coldVideo = (base.videoKbps * PROBE_ONLY_VIDEO_FRACTION).toInt()
                .coerceAtMost(PROBE_ONLY_MAX_VIDEO_KBPS)
                .coerceAtLeast(MIN_VIDEO_KBPS)
            val coldRung = table.lastOrNull { rung ->
                rung.pixels <= PROBE_ONLY_MAX_PIXELS &&
                    rung.fps <= MAX_UNCONFIRMED_FPS &&
                    rung.minVideoKbps <= coldVideo &&
                    table.indexOf(rung) <= table.indexOf(hereRung)
            } ?: table.first()
            val videoKbps = min(base.videoKbps, coldVideo)
                .let { it - it % VIDEO_STEP_KBPS }
            return base.copy(
                rung = coldRung,
                videoKbps = videoKbps,
                wireKbps = wireKbps(videoKbps, coldRung.fps, audioWireKbps),
                evidence = "probe_only"
            )
        }

        // Without any measurement, the assumed-link plan is also limited to 15 FPS.
        return unconfirmedFps(base, table, "assumed")
    }

    fun callPlan(
        measuredLinkKbps: Int?,
        codec: Int,
        encoderClass: AutoEncoderClass,
        audioBitRateBps: Int,
        maxVideoKbps: Int,
        encodeMsPerMpx: Double? = null
    ): AutoPlan {
        // A call shares the link between two directions, so each direction plans with half of it;
        // 400 kbps measured gives 200. Without a measurement, plan falls back to the assumed link.
        val oneWayLink = when {
            measuredLinkKbps == null || measuredLinkKbps <= 0 -> null
            else -> (measuredLinkKbps * CALL_DIRECTION_SHARE).toInt()
        }
        return plan(
            linkKbps = oneWayLink,
            codec = codec,
            encoderClass = encoderClass,
            audioWireKbps = audioWireKbps(audioBitRateBps),
            maxVideoKbps = maxVideoKbps,
            encodeMsPerMpx = encodeMsPerMpx
        )
    }

    /**
     * Reference pixel count per bucket, used to scale floors within a bucket. Index 0 is never
     * divided by, because minVideoKbps returns early for bucket 0.
     */
    private val BUCKET_REFERENCE_PIXELS = longArrayOf(0, 426L * 240, 640L * 360, 854L * 480, 1280L * 720)

    /**
     * Maps a pixel count to a size bucket from 0 to 4 by upper bounds. 854x480 (409 920 px) falls
     * in bucket 3, and anything above 960x540 falls in bucket 4.
     */
    private fun bucketPixels(pixels: Long): Int = when {
        pixels <= 320L * 180 -> 0
        pixels <= 480L * 270 -> 1
        pixels <= 640L * 360 -> 2
        pixels <= 960L * 540 -> 3
        else -> 4
    }

    private fun bucketOf(rung: AutoRung): Int = bucketPixels(rung.pixels)

    /**
     * Floor for any size and FPS. It uses the bucket's rung at that exact FPS without FPS scaling,
     * or else the bucket's 15 FPS rung scaled by (fps/15)^0.55. The result is then scaled by
     * (pixels/bucket reference)^0.4. Codec 3 STANDARD at 854x480@20 has no exact rung, so 430 ×
     * 1.171 ≈ 503.
     */
    fun minVideoKbps(codec: Int, encoderClass: AutoEncoderClass, width: Int, height: Int, fps: Int): Int {
        val pixels = width.toLong() * height
        val bucket = bucketPixels(pixels)
        if (bucket == 0) return 0
        val onLadder = rungs(codec, encoderClass).firstOrNull { bucketOf(it) == bucket && it.fps == fps }
        // Off-ladder frame rates scale the bucket's 15 FPS floor by a power of the FPS ratio.
        val base = onLadder?.minVideoKbps?.toDouble()
            ?: ((rungs(codec, encoderClass).firstOrNull { bucketOf(it) == bucket && it.fps == 15 }
                ?.minVideoKbps?.toDouble()
                ?: run {
                    // Only bucket 4 can lack a 15 FPS rung in the tables, for example AV1
                    // STANDARD, so these fixed values stand in for it there.
                    val beyond = when {
                        bucket == 4 && codec == 3 -> 576
                        bucket == 4 && codec == 4 -> 624
                        bucket == 4 -> 480
                        else -> 0
                    }
                    beyond.toDouble()
                }) * (fps / 15.0).pow(FPS_EXPONENT))
        val pixelScale = (pixels / BUCKET_REFERENCE_PIXELS[bucket].toDouble()).pow(PIXEL_ALPHA)
        return (base * pixelScale).toInt()
    }

    /**
     * Returns bps, not kbps. Any size up to 360x360 pixels gets no floor.
     */
    fun callStartLimit(codec: Int, encoderClass: AutoEncoderClass, fps: Int): (VideoResolution) -> Int =
        { resolution ->
            val pixels = resolution.width.toLong() * resolution.height
            when {
                pixels <= 360L * 360 -> 0
                else -> minVideoKbps(codec, encoderClass, resolution.width, resolution.height, fps) * 1000
            }
        }

    /**
     * Throws IllegalArgumentException when no mode offers a frame rate at or below the requested
     * one. The requested settings come back unchanged only for an exact size match that offers the
     * exact FPS and is within encode load.
     */
    fun fitSettings(
        requested: VideoSettings,
        modes: List<DeviceVideoMode>,
        encodeMsPerMpx: Double? = null
    ): VideoSettings {
        val reachable = modes.filter { mode -> mode.fpsOptions.any { it <= requested.fps } }
        require(reachable.isNotEmpty()) { "No compatible camera/encoder mode at ${requested.fps} FPS" }

        val exact = reachable.firstOrNull {
            it.resolution.width == requested.resolution.width &&
                it.resolution.height == requested.resolution.height
        }
        val exactUnsafe = encodeMsPerMpx != null && encodeLoad(
            encodeMsPerMpx, requested.resolution.width, requested.resolution.height, requested.fps
        ) > MAX_ENCODE_LOAD
        if (exact != null && !exactUnsafe && requested.fps in exact.fpsOptions) return requested

        // Candidates are no larger than the request and at least 320x180. When an encode cost is
        // known, they must also stay within load at the requested FPS.
        val targetPixels = requested.resolution.width.toLong() * requested.resolution.height
        val fitting = reachable.filter {
            val pixels = it.resolution.width.toLong() * it.resolution.height
            pixels <= targetPixels && pixels >= 320L * 180
        }
        val affordable = encodeMsPerMpx?.let { cost ->
            fitting.filter {
                encodeLoad(cost, it.resolution.width, it.resolution.height, requested.fps) <= MAX_ENCODE_LOAD
            }
        } ?: fitting

        // An exact size within load is kept even if its FPS must drop. If nothing is affordable,
        // the smallest reachable mode is used.
        val best = when {
            exact != null && !exactUnsafe -> exact
            affordable.isEmpty() -> reachable.minBy { it.resolution.width.toLong() * it.resolution.height }
            else -> {
                val targetAspect = requested.resolution.width.toDouble() / requested.resolution.height
                // Group modes of the same aspect ratio (within 2 %), largest first.
                val groups = mutableListOf<MutableList<DeviceVideoMode>>()
                // Modes are sorted largest first, so each group's first mode is its largest and
                // stands for the group's aspect ratio.
                for (mode in affordable.sortedByDescending { it.resolution.width.toLong() * it.resolution.height }) {
                    val aspect = mode.resolution.width.toDouble() / mode.resolution.height
                    val group = groups.firstOrNull { g ->
                        val ga = g[0].resolution.width.toDouble() / g[0].resolution.height
                        abs(ga - aspect) / ga <= 0.02
                    }
                    if (group == null) groups.add(mutableListOf(mode)) else group.add(mode)
                }
                fun bucketCount(group: List<DeviceVideoMode>) =
                    group.map { bucketPixels(it.resolution.width.toLong() * it.resolution.height) }.distinct().size
                fun aspectOk(group: List<DeviceVideoMode>): Boolean {
                    val ga = group[0].resolution.width.toDouble() / group[0].resolution.height
                    return abs(ga - targetAspect) / targetAspect <= 0.02
                }
                // Prefers a group that covers at least two size buckets, then one matching the
                // requested aspect, then more buckets, then the largest top mode. Its largest mode
                // is used.
                groups.maxWith(
                    compareBy<MutableList<DeviceVideoMode>>(
                        { min(bucketCount(it), 2) },
                        { aspectOk(it) },
                        { bucketCount(it) },
                        { pxOf(it[0]) }
                    )
                )[0]
            }
        }
        // best always comes from reachable, so at least one of its frame rates is at or below the
        // request, and max does not fail.
        val fps = best.fpsOptions.filter { it <= requested.fps }.max()
        return requested.copy(resolution = best.resolution, fps = fps)
    }

    private fun pxOf(mode: DeviceVideoMode): Long =
        mode.resolution.width.toLong() * mode.resolution.height

    /**
     * Pairs of pixel upper bounds and bps floors, smallest first. The 960x540 bound uses the
     * 854x480 floor, and 1920x1080 is fixed at 1 000 000 bps.
     */
    fun callLimits(
        codec: Int,
        encoderClass: AutoEncoderClass,
        fps: Int
    ): List<Pair<Long, Int>> {
        fun floorAt(width: Int, height: Int) =
            minVideoKbps(codec, encoderClass, width, height, fps) * 1000
        return listOf(
            320L * 180 to 0,
            480L * 270 to 0,
            640L * 360 to floorAt(640, 360),
            960L * 540 to floorAt(854, 480),
            1280L * 720 to floorAt(1280, 720),
            1920L * 1080 to 1_000_000
        )
    }

    fun fpsForVideoKbps(
        codec: Int,
        encoderClass: AutoEncoderClass,
        headerWidth: Int,
        headerHeight: Int,
        headerFps: Int,
        videoKbps: Int
    ): Int {
        // A header above 15 FPS is kept only if videoKbps meets its floor. Otherwise the rate
        // steps to 15, 12 or 10 FPS by the 426x240 floors, never above the header FPS. For codec 3
        // STANDARD at 854x480@30 with 500 kbps, 500 < 930 but ≥ 95, so the result is 15.
        if (headerFps > 15 && videoKbps >= minVideoKbps(codec, encoderClass, headerWidth, headerHeight, headerFps)) {
            return headerFps
        }
        val fps = when {
            videoKbps >= minVideoKbps(codec, encoderClass, 426, 240, 15) -> 15
            videoKbps >= minVideoKbps(codec, encoderClass, 426, 240, 12) -> 12
            else -> 10
        }
        return min(fps, headerFps)
    }

    fun callHeader(
        codec: Int,
        encoderClass: AutoEncoderClass,
        start: AutoPlan,
        encodeMsPerMpx: Double? = null
    ): Pair<VideoResolution, Int> {
        // The header announces the top usable size. Its frame rate is at least the top rung's FPS
        // capped at 15, raised to the start rung's FPS. Above 15 FPS it uses the top rung's size,
        // and otherwise the largest 15 FPS rung.
        val table = usableRungs(codec, encoderClass, encodeMsPerMpx)
        val top = table.last()
        val topAt15 = table.lastOrNull { it.fps == 15 } ?: top
        val fps = max(top.fps.coerceAtMost(15), start.rung?.fps ?: 0)
        val resolution = if (fps > 15) top.resolution else topAt15.resolution
        return resolution to fps
    }

    // Bits per pixel per frame, normalised to a 640x480 reference size.
    fun bppfEq(width: Int, height: Int, fps: Int, videoKbps: Int): Double {
        // A zero or negative FPS gives 0 instead of dividing by zero. For 640x480 at 15 FPS and
        // 300 kbps, the result is 300 000 / (15 × 307 200) ≈ 0.065.
        if (fps <= 0) return 0.0
        val pixels = width.toDouble() * height
        return videoKbps * 1000.0 / (fps * REFERENCE_PIXELS * (pixels / REFERENCE_PIXELS).pow(PIXEL_ALPHA))
    }

    fun acceptableBppf(codec: Int): Double = when (codec) {
        3 -> ACCEPTABLE_BPPF_AV1
        4 -> ACCEPTABLE_BPPF_H264
        else -> ACCEPTABLE_BPPF_VP9
    }

    fun starvation(codec: Int, width: Int, height: Int, fps: Int, videoKbps: Int): StarvationCheck {
        val acceptable = acceptableBppf(codec)
        val eq = bppfEq(width, height, fps, videoKbps)
        val pixels = width.toDouble() * height
        // The same formula solved for kbps at the acceptable level. VP9 at 640x480@15 needs 15 ×
        // 0.065 × 307 200 / 1000 ≈ 299.5, rounded up to 300.
        val minKbps = fps * acceptable * REFERENCE_PIXELS *
            (pixels / REFERENCE_PIXELS).pow(PIXEL_ALPHA) / 1000.0
        // OK at or above the acceptable level, WARN down to half of it, STARVED below that.
        val level = when {
            eq >= acceptable -> StarvationLevel.OK
            eq >= STARVED_FRACTION * acceptable -> StarvationLevel.WARN
            else -> StarvationLevel.STARVED
        }
        return StarvationCheck(level, eq, acceptable, ceil(minKbps).toInt())
    }

    fun starvationWarning(
        check: StarvationCheck,
        width: Int,
        height: Int,
        fps: Int
    ): String? = when (check.level) {
        // OK yields no message, so callers can show a warning only when the result is not null.
        StarvationLevel.OK -> null
        StarvationLevel.WARN ->
            "Low for ${width}x$height at $fps FPS: expect a soft picture. " +
                "About ${check.minimumKbps} kbps or more keeps it clear."
        StarvationLevel.STARVED ->
            "Too low for ${width}x$height at $fps FPS: expect a very blocky picture. " +
                "Try at least ${check.minimumKbps} kbps, a lower frame rate or a smaller size."
    }
}
