/*
 * Runs teardown steps in list order and records one Result per step rather than stopping at the
 * first failure. run first checks the whole list and rejects any CAMERA step that follows a CODEC
 * step. Steps with a timeout go through BoundedCall.run. A TimedOut is logged and marked timedOut,
 * and any other non-VirtualMachineError throwable marks the step not ok. steps() builds the
 * standard order: three camera steps without timeouts, then codec stop and release, each bounded
 * by CODEC_STEP_TIMEOUT_MS.
 */
package com.example.bluetoothtest

/**
 * Teardown steps with the camera closed before the codecs, and every codec step
 * timeout-bounded.
 */
class EncoderShutdown(
    private val log: (String) -> Unit = {},
) {
    enum class Group { CAMERA, CODEC }

    class Step(
        val name: String,
        val group: Group,
        val timeoutMs: Long?,
        val action: () -> Unit,
    )

    class Result(val name: String, val ok: Boolean, val timedOut: Boolean)

    fun run(steps: List<Step>): List<Result> {
        var codecStarted = false
        /**
         * The order check covers every step before any action runs, so a misordered list throws
         * IllegalArgumentException and nothing is torn down.
         */
        steps.forEach {
            if (it.group == Group.CODEC) {
                codecStarted = true
            } else {
                require(!codecStarted) { "camera step ${it.name} after a codec step: the camera must stop feeding first" }
            }
        }
        return steps.map { step ->
            try {
                if (step.timeoutMs != null) {
                    BoundedCall.run(step.name, step.timeoutMs, step.action)
                } else {
                    step.action()
                }
                Result(step.name, ok = true, timedOut = false)
            } catch (timeout: BoundedCall.TimedOut) {
                log("BENCHMARK codec_release_timeout: step=${step.name} | timeoutMs=${step.timeoutMs}")
                Result(step.name, ok = false, timedOut = true)
            } catch (error: VirtualMachineError) {
                // Errors such as OutOfMemoryError propagate to the caller instead of being
                // recorded as a failed step.
                throw error
            } catch (_: Throwable) {
                Result(step.name, ok = false, timedOut = false)
            }
        }
    }

    companion object {
        const val CODEC_STEP_TIMEOUT_MS = 5_000L

        fun steps(
            stopRepeating: () -> Unit,
            closeSession: () -> Unit,
            closeCamera: () -> Unit,
            stopCodec: () -> Unit,
            releaseCodec: () -> Unit,
        ): List<Step> = listOf(
            Step("stopRepeating", Group.CAMERA, null, stopRepeating),
            Step("closeSession", Group.CAMERA, null, closeSession),
            Step("closeCamera", Group.CAMERA, null, closeCamera),
            Step("stopCodec", Group.CODEC, CODEC_STEP_TIMEOUT_MS, stopCodec),
            Step("releaseCodec", Group.CODEC, CODEC_STEP_TIMEOUT_MS, releaseCodec),
        )
    }
}
