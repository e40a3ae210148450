package com.example.bluetoothtest

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

/**
 * Each test starts the app as a new process does. The scan-start budget ([ScanStartGate.shared])
 * is process-wide and counts starts by the clock, which Robolectric turns back for every test:
 * starts left from earlier tests would look recent and hold each later scan for a whole window.
 * A new process begins with only its stored starts, and a test's store begins empty.
 */
class TestProcessStart : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Under the gate's own lock: a previous test's thread may still be reserving a start.
        synchronized(ScanStartGate.shared) { ReflectionHelpers.getField<ArrayDeque<Long>>(ScanStartGate.shared, "starts").clear() }
    }
}
