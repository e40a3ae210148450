package com.example.bluetoothtest

/**
 * What the scan entry should do for the current camera permission.
 *
 * Injected rather than read from the framework so the rule can be tested
 * without a context.
 */
object CameraScanGate {

    /** The action the scan entry must take. */
    enum class Step {
        /** Granted: open the scanner now. */
        LAUNCH,

        /** Not yet asked: show the system prompt and re-check the answer. */
        REQUEST,

        /** Denied but the system will still show the prompt: say why first. */
        EXPLAIN,

        /** Denied and the prompt will not reappear: send the user to settings. */
        SETTINGS
    }

    /** What to do before any permission result is available. */
    fun beforeScan(granted: Boolean): Step =
        if (granted) Step.LAUNCH else Step.REQUEST

    /**
     * What to do after an explicit request, where [rationaleDue] reports
     * whether the system considers a rationale worth showing.
     */
    fun afterRequest(granted: Boolean, rationaleDue: Boolean): Step = when {
        // Granted wins whatever [rationaleDue] says.
        granted -> Step.LAUNCH
        // A due rationale means the prompt can still appear; otherwise the user can only grant the
        // permission in settings.
        rationaleDue -> Step.EXPLAIN
        else -> Step.SETTINGS
    }
}
