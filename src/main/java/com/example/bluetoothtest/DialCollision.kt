/*
 * Decides whether an incoming call rings or is declined busy while dialling, and formats that
 * decision as one diagnostic line. decide takes the dial snapshot as an argument; ownDial is a
 * settable provider of that snapshot.
 */
package com.example.bluetoothtest

/**
 * "正在呼叫"期间远端来电的裁决。
 *
 * 未在拨号时一律 RING；拨号中来电命中本次呼叫的目标前缀（或固定前缀时的 advertKey）→ RING，
 * 否则 → DECLINE_BUSY。比较不区分大小写。
 */
object DialCollision {

    /** 当前拨号快照的提供者；返回 null 表示未在拨号。 */
    @Volatile
    var ownDial: () -> OwnDial? = { null }

    /** [decide] 结论。 */
    enum class Action {
        /** 来电命中本次呼叫（或空闲）。 */
        RING,

        /** 未命中本次呼叫。 */
        DECLINE_BUSY
    }

    /** "正在呼叫"期间的裁决：[dial] 非 null 即正在呼叫。 */
    fun decide(dial: OwnDial?, callerPrefix: String?): Action {
        dial ?: return Action.RING
        // A null caller prefix can never match, so any call during dialling is declined busy.
        if (callerPrefix != null) {
            val caller = callerPrefix.lowercase()
            // A null targetPrefix never equals the non-null caller; advertKey counts only when
            // fixedPrefix is true, e.g. "AB12" matches advertKey "ab12".
            val matched =
                dial.targetPrefix?.lowercase() == caller ||
                    (dial.fixedPrefix && dial.advertKey.lowercase() == caller)
            if (matched) return Action.RING
        }
        return Action.DECLINE_BUSY
    }

    /**
     * "正在呼叫"期间裁决的诊断单行。
     */
    fun line(action: Action, callerKnown: Boolean): String {
        val label = when (action) {
            Action.RING -> "their_call_rings"
            Action.DECLINE_BUSY -> "declined_busy"
        }
        return "call_collision: action=$label | dialling=true | callerKnown=$callerKnown"
    }
}
