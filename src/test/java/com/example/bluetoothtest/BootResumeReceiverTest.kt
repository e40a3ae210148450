/*
 * Checks that BootResumeReceiver is declared disabled, starts nothing at boot while disabled, and
 * starts ActiveVideoSessionService on BOOT_COMPLETED once the boot-resume launch extra has enabled
 * the component through PackageManager. Other broadcast actions start nothing.
 */
package com.example.bluetoothtest

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A15: after a restart the receiver starts the session service only when boot resume enabled it. */
@RunWith(RobolectricTestRunner::class)
class BootResumeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receiver = ComponentName(app, BootResumeReceiver::class.java)

    @After
    fun tearDown() {
        // Resets the static switch so a later test starts with boot resume off.
        ServiceSwitches.bootResume = false
    }

    @Test
    fun startsTheSessionServiceOnlyWhenBootResumeEnabledIt() {
        // Declared off: a default install runs nothing at boot.
        val info = app.packageManager.getReceiverInfo(receiver, PackageManager.MATCH_DISABLED_COMPONENTS)
        assertFalse(info.enabled)

        BootResumeReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService removes and returns the oldest recorded start, so null means the
        // receiver started no service.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(receiver),
        )

        ServiceSwitches.applyLaunchExtras(Intent().putExtra(ServiceSwitches.EXTRA_BOOT_RESUME, true), app)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(receiver),
        )
        BootResumeReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Taking this start off the queue lets the later null check see only what the screen-on
        // broadcast started.
        val started = shadowOf(app).nextStartedService
        assertEquals(ActiveVideoSessionService::class.java.name, started.component?.className)

        // An unknown action starts nothing even while enabled.
        BootResumeReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }
}
