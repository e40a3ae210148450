package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch

/**
 * The supervisor's hold on a settled-authed child.
 *
 * The read stays blocking and is resolved exactly once, from the side that asks:
 * abandon() releases the gate, a failure of readFirst() after parentJoined is
 * reported as [First.Failed], and a record past the gate is returned as
 * [First.Record].
 *
 * One read here, not a drain.
 */
internal class RelayChildWatch(private val child: SecureBluetoothSession) {
    private val parent = CountDownLatch(1)

    // Kept apart from the latch so that "parentJoined" means only that the parent joined.
    @Volatile private var abandoned = false

    /**
     * After abandon() the count is zero too, so without the flag an abandoned gate would read as
     * joined.
     */
    private val joined get() = parent.count == 0L && !abandoned

    sealed interface First {
        /** A frame that must see the parent as concrete. */
        class Record(val record: SecureRecord) : First
        /** The child left before its parent joined. */
        class ClosedBeforeParent(val error: Exception) : First
        /** The read failed after the parent joined. */
        class Failed(val error: Exception) : First
    }

    fun readFirst(): First {
        while (true) {
            val read = try {
                child.reader.read()
            } catch (error: Exception) {
                // Classified by whether the parent had joined at the moment the read failed.
                return if (joined) First.Failed(error) else First.ClosedBeforeParent(error)
            }
            // Heartbeats that arrive before the parent joined are skipped.
            if (read.type == SecureRecordType.LINK_HEARTBEAT && !joined) continue
            return First.Record(read)
        }
    }

    /** The gate: waits for the parent to join. False means abandoned or interrupted. */
    fun awaitParent(): Boolean {
        return try {
            parent.await()
            // await() also returns after abandon(), and only the flag tells the two apart.
            !abandoned
        } catch (interrupted: InterruptedException) {
            false
        }
    }

    fun parentJoined() = parent.countDown()

    fun abandon() {
        abandoned = true
        parent.countDown()
    }
}
