@file:JvmName("RelayDutySupportKt")

package com.example.bluetoothtest

/**
 * The catch boundary's one question: does this belong to a duty killing only
 * itself, or to the session going with it?
 *
 * Null means it is not ours to catch, and the caller must rethrow it.
 * Other non-Exception throwables are wrapped in [RelayDutyError].
 */
internal fun Throwable.asRelayDutyException(): Exception? = when (this) {
    is Exception -> this
    is VirtualMachineError -> null
    else -> RelayDutyError(this)
}
