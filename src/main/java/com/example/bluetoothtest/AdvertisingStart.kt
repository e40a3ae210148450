package com.example.bluetoothtest

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser

/**
 * Starting an advertising set. A start the framework refuses by throwing
 * becomes a status code here instead of a crash.
 *
 * Durations and event counts are validated locally and reported as a bad
 * argument instead of being passed to the platform.
 *
 * Stateless => a singleton.
 */
object AdvertisingStart {

    /**
     * For both limits, 0 means no limit to startAdvertisingSet.
     */
    const val UNLIMITED_DURATION = 0
    const val UNLIMITED_EVENTS = 0

    /**
     * Request the set, returning null when the request went out or the
     * status to report. A request the framework refuses by exception is a
     * status rather than a crash, which is the whole reason this is not a
     * bare `startAdvertisingSet`.
     */
    fun request(
        advertiser: BluetoothLeAdvertiser,
        parameters: AdvertisingSetParameters,
        data: AdvertiseData,
        scanResponse: AdvertiseData?,
        callback: AdvertisingSetCallback,
        duration: Int = UNLIMITED_DURATION,
        maxEvents: Int = UNLIMITED_EVENTS,
    ): Int? {
        // Out-of-range timing is refused here as a bad argument rather than
        // left to the framework to throw.
        timingProblem(duration, maxEvents)?.let {
            // The reason text is dropped; callers see only STATUS_BAD_ARGUMENT.
            return STATUS_BAD_ARGUMENT
        }
        return try {
            advertiser.startAdvertisingSet(
                parameters, data, scanResponse, /* periodicParameters = */ null,
                /* periodicData = */ null, duration, maxEvents, callback,
            )
            // Null means only that the request was sent. The outcome arrives later through
            // onAdvertisingSetStarted.
            null
        } catch (t: RuntimeException) {
            classify(t)
        }
    }

    /** Whether the status was produced in this process rather than by the platform. */
    fun isLocal(status: Int): Boolean = status <= STATUS_THREW

    /** What a thrown refusal means as a status. */
    fun classify(error: Throwable): Int = when {
        error is IllegalStateException -> STATUS_ADAPTER_OFF
        // Must stay ahead of the plain IllegalArgumentException branch, which would otherwise
        // catch oversize errors as bad arguments. For example, a message containing "too large"
        // maps to DATA_TOO_LARGE.
        error is IllegalArgumentException && looksOversize(error.message) ->
            AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE
        error is IllegalArgumentException -> STATUS_BAD_ARGUMENT
        else -> STATUS_THREW
    }

    /**
     * Matching is case-insensitive. A null message, or one without these phrases, is not oversize.
     */
    private fun looksOversize(message: String?): Boolean =
        message?.lowercase()?.let {
            "too big" in it || "too large" in it || "too long" in it
        } ?: false

    /**
     * Local statuses, disjoint from every platform status (0..5) and from
     * -1.
     */
    const val STATUS_THREW = -2
    /**
     * isLocal treats everything at or below STATUS_THREW as local. New local codes must stay at -2
     * or lower, clear of -1 and the platform codes.
     */
    const val STATUS_ADAPTER_OFF = -3
    const val STATUS_BAD_ARGUMENT = -4

    /** Why the timing values would be refused, or null when both are in range. */
    fun timingProblem(duration: Int, maxEvents: Int): String? {
        // Duration is in 10 ms units, so 65535 is about 655 seconds.
        if (duration !in 0..65_535) {
            return "duration $duration outside 0..65535"
        }
        if (maxEvents !in 0..255) {
            return "maxExtendedAdvertisingEvents $maxEvents outside 0..255"
        }
        return null
    }

    fun isUnlimited(duration: Int, maxEvents: Int): Boolean =
        duration == UNLIMITED_DURATION &&
            maxEvents == UNLIMITED_EVENTS

    /** What a status means to the user, for the places that show one. */
    fun describe(status: Int?): String = when (status) {
        // Null means no result arrived in time.
        null -> "timed out"
        AdvertisingSetCallback.ADVERTISE_SUCCESS -> "started"
        AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE ->
            "the advertisement is too large"
        AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ->
            "no free advertising slots"
        AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED ->
            "already started"
        AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR ->
            "the phone's Bluetooth reported an internal error"
        AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED ->
            "not supported by this phone's Bluetooth"
        STATUS_THREW -> "the start request failed"
        STATUS_ADAPTER_OFF -> "Bluetooth is off"
        STATUS_BAD_ARGUMENT -> "the phone's Bluetooth rejected the settings"
        else -> "code $status"
    }
}
