package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/**
 * Decides whether the device may be made discoverable: only while the switch
 * is on and the Bluetooth name is the neutral "Phone" and has not been
 * broadcast as anything else.
 */
object DiscoverableWhenNeutral {
    const val EXTRA = "test_discoverable_when_neutral"

    data class Decision(val discoverable: Boolean, val reason: Reason)

    enum class Reason(val label: String) {
        NEUTRAL_NAME("neutral_name"), SWITCH_OFF("switch_off"),
        NAME_NOT_NEUTRAL("name_not_neutral"), NAME_UNREADABLE("name_unreadable"),
        NAME_CHANGED("name_changed"),
    }

    enum class Role(val label: String) { CALL_OFFER("call_offer"), VIEWER_REQUEST("viewer_request") }

    /** The persisted per-device switch; only the trial extra overrides it, and only in debug builds. */
    @Volatile var neutralOptionOn = false

    /**
     * Release builds ignore the extra, and a null extra also falls back to the persisted switch.
     */
    fun switchOn(debug: Boolean, extra: Boolean?, neutralOptionOn: Boolean): Boolean =
        if (debug && extra != null) extra else neutralOptionOn

    /**
     * Checks run in order, so the first failing check is the reported reason; a name never
     * broadcast (null) does not block.
     */
    fun decide(switchOn: Boolean, currentName: String?, lastBroadcastName: String? = null): Decision = when {
        !switchOn -> Decision(false, Reason.SWITCH_OFF)
        currentName == null -> Decision(false, Reason.NAME_UNREADABLE)
        currentName != "Phone" ->
            Decision(false, Reason.NAME_NOT_NEUTRAL)
        // A current name of "Phone" is not enough if the adapter last broadcast something else.
        lastBroadcastName != null && lastBroadcastName != "Phone" ->
            Decision(false, Reason.NAME_CHANGED)
        else -> Decision(true, Reason.NEUTRAL_NAME)
    }

    /** The role an announcement would broadcast as, or null if neither. */
    fun roleOf(announcement: DiscoveryAnnouncement): Role? = when {
        announcement.isPrivateCallOffer() -> Role.CALL_OFFER
        // A set low flag bit counts as a viewer request only when the announcement is not a stream
        // offer.
        !announcement.isStreamOffer() && (announcement.flags and 1) != 0 ->
            Role.VIEWER_REQUEST
        else -> null
    }

    /** In debug builds a set trial extra wins; otherwise the persisted switch applies.
     *  `decide()` always runs against the current name. */
    fun switchOnNow(): Boolean = switchOn(BuildConfig.DEBUG, DebugTunables.discoverableWhenNeutral, neutralOptionOn)

    fun decideNow(adapter: BluetoothAdapter): Decision =
        decide(switchOnNow(), NeutralBluetoothNameController.currentName(adapter), lastBroadcastName)

    /** Notified once when the broadcast name leaves "Phone"; listeners are dropped after notification. */
    fun interface Listener { fun onNameLeftNeutral() }

    /**
     * Weak keys, so a listener that is never unregistered can still be collected.
     */
    private val listeners = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Listener, Boolean>()))
    /** Last name the adapter broadcast. */
    @Volatile var lastBroadcastName: String? = null
        /**
         * Written only by onLocalNameChanged.
         */
        private set
    @Volatile private var receiverRegistered = false

    fun register(listener: Listener) { listeners.add(listener) }
    fun unregister(listener: Listener) { listeners.remove(listener) }
    /** Entry point for every name change the adapter broadcasts. */
    fun onLocalNameChanged(newName: String?) {
        // Recorded before notifying, so listeners that call decideNow() already see the new name.
        lastBroadcastName = newName
        if (leavesNeutral(newName)) {
            // CLEAR under the lock, fire outside it (synchronizedSet guards
            // add/remove only; a detach inside notify must not throw).
            val notified = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
            // A throwing listener does not stop the remaining ones from being notified.
            notified.forEach { runCatching { it.onNameLeftNeutral() } }
        }
    }

    /** Any name other than "Phone", null included, leaves the neutral name. */
    fun leavesNeutral(newName: String?): Boolean = newName != "Phone"

    fun log(role: Role, decision: Decision) {
        // Release builds never log.
        if (!BuildConfig.DEBUG) return
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adv_discoverable: set=${role.label} | discoverable=${decision.discoverable} | " +
                "reason=${decision.reason.label}",
        )
    }

    /** Idempotent; registered for the process lifetime. */
    @Synchronized fun install(context: Context) {
        if (receiverRegistered) return
        // Set before registering, and the method is synchronized, so a concurrent second call
        // returns early instead of registering twice.
        receiverRegistered = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED) return
                // A missing name extra arrives as null and counts as leaving the neutral name.
                onLocalNameChanged(intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME))
            }
        }
        context.applicationContext.registerReceiver(
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED),
        )
    }
}
