package com.example.bluetoothtest

/** Wraps one decoder/pipeline call's failures in the typed stage failure; interrupts and already-typed failures propagate untouched. */
inline fun <T> inLocalMediaStage(stage: LocalMediaStage, block: () -> T): T {
    try {
        return block()
    } catch (e: InterruptedException) {
        // Interrupts are rethrown as they are, never wrapped, so callers that stop on
        // InterruptedException still see it.
        throw e
    } catch (e: LocalMediaPipelineException) {
        // A failure already typed by an inner stage keeps that stage instead of being relabelled
        // with this one.
        throw e
    } catch (e: Exception) {
        // Only Exception is wrapped; Errors pass through untouched.
        throw LocalMediaPipelineException(stage, e)
    }
}

/** "ExceptionClass: message" links from outermost to root-most [error], at most [maxDepth] deep. */
fun describeFailureChain(error: Throwable, maxDepth: Int = 3): String =
    generateSequence(error) { current -> current.cause?.takeIf { it !== current } }
        .take(maxDepth)
        .joinToString(" <- ") { throwable -> throwable.javaClass.simpleName + (throwable.message?.let { ": $it" } ?: "") }

// Digits are masked so the signature stays stable across runtime values.
private val DIGITS = Regex("\\d+")

/** Digit-stable failure fingerprint (`Class:message <- outward links`) for signature-class logs. */
fun failureSignature(error: Throwable, maxDepth: Int = 4): String =
    generateSequence(error) { current -> current.cause?.takeIf { it !== current } }
        .take(maxDepth)
        .joinToString(" <- ") { link -> link.javaClass.name + ":" + link.message.orEmpty().replace(DIGITS, "#") }

fun localMediaFailureNotice(error: LocalMediaPipelineException): String {
    // A failure without a cause still yields a readable notice.
    val cause = error.cause?.let(::describeFailureChain) ?: "unknown error"
    return "Playback stopped: this phone's ${error.stage.label} failed ($cause). The Bluetooth link was " +
        "not the cause, so the app is not reconnecting. Choose the stream again to retry."
}

fun privateCallLocalMediaFailureMessage(error: LocalMediaPipelineException): String {
    val cause = error.cause?.let(::describeFailureChain) ?: "unknown error"
    return "Call stopped: this phone's ${error.stage.label} failed ($cause); the Bluetooth link was not the cause"
}
