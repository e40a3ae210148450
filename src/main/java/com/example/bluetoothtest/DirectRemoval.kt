package com.example.bluetoothtest

/**
 * Reads the current P2P group and removes it only when it is known to be ours, then confirms
 * the removal by re-reading. Ambiguous states are reported to the caller and never removed.
 */
class DirectRemoval(
    private val port: P2pPort,
    private val scheduler: DirectGroup.Scheduler,
    private val alive: () -> Boolean,
    /** Receives each confirmation timer so the caller can cancel it. */
    private val track: (DirectGroup.Cancelable) -> Unit = {},
) {
    sealed class Outcome {
        /** Our group removed and verified gone by read. */
        data class Removed(val name: String?) : Outcome()
        /** No current group. */
        object Absent : Outcome()
        /** Current group verified not ours — never touched. `name` null = unnamed group. */
        data class Other(val name: String?) : Outcome()
        /** Group state or ownership could not be determined — NOT touched but NOT marked absent. */
        object Unknown : Outcome()
        /** removeGroup issued but subsequent reads stayed inconclusive. */
        data class Unconfirmed(val name: String?) : Outcome()
    }

    /** Read the group, then remove it if it is ours (or unreadable and [removeUnreadable]). */
    fun run(
        isOurs: (String) -> Boolean?,
        removeUnreadable: Boolean,
        onRemoving: (String?) -> Unit = {},
        done: (Outcome) -> Unit,
    ) {
        // alive is checked in every callback; once false, done is never called.
        port.readGroup { read ->
            if (!alive()) return@readGroup
            when (read) {
                GroupRead.Absent -> done(Outcome.Absent)
                is GroupRead.Present -> {
                    val name = read.group.networkName
                    // An unnamed group is never treated as ours.
                    when (if (name == null) false else isOurs(name)) {
                        true -> remove(name, isOurs, onRemoving, done)
                        false -> done(Outcome.Other(name))
                        null -> done(Outcome.Unknown)
                    }
                }
                is GroupRead.Unknown ->
                    // Remove an unreadable group only if it formed and the caller allows it.
                    if (read.groupFormed && removeUnreadable) {
                        // With a null name, confirmation treats any named group that isOurs
                        // rejects as proof ours is gone.
                        remove(null, isOurs, onRemoving, done)
                    } else {
                        done(Outcome.Unknown)
                    }
            }
        }
    }

    private fun remove(
        name: String?,
        isOurs: (String) -> Boolean?,
        onRemoving: (String?) -> Unit,
        done: (Outcome) -> Unit,
    ) {
        // Notify the caller before the command is issued.
        onRemoving(name)
        port.removeGroup { result ->
            if (!alive()) return@removeGroup
            // After a successful command, poll up to 11 reads; otherwise read once.
            val confirmationReads = if (result == P2pResult.Success) {
                // 11 reads spaced 200 ms apart poll for about 2 s after the first read.
                11
            } else {
                // A failed command still gets one read, because the group may already be gone.
                1
            }
            confirm(name, isOurs, confirmationReads, done)
        }
    }

    private fun confirm(
        name: String?,
        isOurs: (String) -> Boolean?,
        readsLeft: Int,
        done: (Outcome) -> Unit,
    ) {
        port.readGroup { verify ->
            if (!alive()) return@readGroup
            val gone = when (verify) {
                GroupRead.Absent -> true
                is GroupRead.Present -> {
                    val verifyName = verify.group.networkName
                    // An unnamed group, or a different one that is not ours, means ours is gone.
                    verifyName == null || (verifyName != name && isOurs(verifyName) == false)
                }
                is GroupRead.Unknown -> { /* unconfirmed */ false }
            }
            if (gone) {
                done(Outcome.Removed(name))
            } else if (readsLeft > 1) {
                // Tracking lets the caller cancel pending rereads; alive is rechecked when the
                // timer fires.
                track(scheduler.post(200L) {
                    if (alive()) confirm(name, isOurs, readsLeft - 1, done)
                })
            } else {
                done(Outcome.Unconfirmed(name))
            }
        }
    }
}
