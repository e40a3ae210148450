package com.example.bluetoothtest

/**
 * Decides how a camera rebuild should be done, from device facts and the
 * experiment switch.
 *
 * A device whose policy requires nothing gets a plain session rebuild. Where
 * [CameraWaitSessionClosed] applies, the rebuild waits for the session to
 * close. The device itself is reopened only when the switch is on and the
 * reopen proposal matches.
 */
object CameraRebuildPolicy {

    /**
     * The rebuild to perform now.
     *
     * [reopenSwitch] is the experiment switch: when on and
     * [CameraPolicy.reopenProposalMatches] agrees, the device is reopened.
     * Injected with the other switches rather than read from
     * [CameraSwitches], so a test builds [DeviceTraits] and need not know a
     * global exists.
     */
    fun modeFor(
        traits: DeviceTraits,
        reopenSwitch: Boolean = CameraSwitches.reopenDevice,
        disabled: Set<String> = DeviceFamilyPolicy.switchedOff
    ): CameraRebuildMode {
        // Resolved once, with the same [disabled] set used by both checks below.
        val resolved = CameraPolicy.resolve(traits, disabled)

        // Checked first, so a reopen takes precedence over waiting for the session to close.
        if (reopenSwitch && CameraPolicy.reopenProposalMatches(resolved, disabled)) {
            return CameraRebuildMode.REOPEN_DEVICE
        }

        // Only active entries without a component decide the mode, so a
        // component-specific remedy does not change it for everyone.
        val required = resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<CameraWaitSessionClosed>()

        // A single matching CameraWaitSessionClosed effect is enough; with none, only the session
        // is rebuilt.
        return when {
            required.isNotEmpty() -> CameraRebuildMode.WAIT_SESSION_CLOSED
            else -> CameraRebuildMode.SESSION_ONLY
        }
    }
}
