/*
 * Records what happened when one audio effect was probed and renders it as text: summary gives a
 * short on/off tag with the implementor, and detail gives every field as compact flags.
 * Unavailable or uncreated effects short-circuit both renderings before any nullable field is
 * read.
 */
package com.example.bluetoothtest

/** Immutable outcome of trying to create and enable one AudioEffect. */
internal data class EffectOutcome(
    val name: String,
    val available: Boolean,
    val created: Boolean,
    val defaultEnabled: Boolean?,
    val uuid: String?,
    val implementor: String?,
    val hasControl: Boolean?,
    val setEnabledCode: Int?,
    val finalEnabled: Boolean?
) {
    val aospSoftware: Boolean
        get() = AudioEffectUuids.isAospSoftware(uuid)

    /** One-line summary of the effect state. */
    fun summary(): String = when {
        !available -> "$name:unavailable"
        !created -> "$name:create-failed"
        else -> {
            // A null finalEnabled counts as off, and '|' in the implementor becomes '/', so "a|b"
            // prints as "a/b".
            val flag = if (finalEnabled == true) "on" else "off"
            "$name:$flag(${(implementor ?: "?").replace('|', '/')})"
        }
    }

    /** Full single-line detail of the effect state. */
    fun detail(): String = if (!available || !created) {
        "$name{${if (!available) "unavailable" else "create-failed"}}"
    } else {
        val default = defaultEnabled.flag()
        val final = finalEnabled.flag()
        val rc = setEnabledCode ?: "?"
        val ctl = hasControl.flag()
        val sw = if (aospSoftware) "1" else "0"
        val u = uuid ?: "?"
        "$name{default=$default,final=$final,set=$rc,ctl=$ctl,sw=$sw,uuid=$u}"
    }

    /**
     * Maps true, false and null to "1", "0" and "?" so unknown states stay visible in detail.
     */
    private fun Boolean?.flag(): String = when (this) {
        true -> "1"
        false -> "0"
        null -> "?"
    }
}
