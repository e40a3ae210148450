package com.example.bluetoothtest

/*
 * Device-family policy entries for peer labelling.
 *
 * One entry so far: title advertising sets. A phone broadcasting a titled
 * stream (and a forwarder passing a title on) runs a second advertising set
 * whose scan response carries title pages, so viewers see titles in the
 * nearby list before joining.
 */

/**
 * Title-advertising-set gate, with its sources, evidence gaps and the
 * behaviour when the set is off.
 */
object PeerLabelPolicy {

    /**
     * Shared review stamp; each entry in this file takes it as its reviewed field.
     */
    private const val REVIEWED = "2026-10-11"

    /**
     * titleSetAllowed counts the TitleAdvertisingSet effect only while this entry is active and
     * has no component. Dropping the effect from the list therefore stops the second advertising
     * set. The fallback is the degraded behaviour given below: viewers still get the signed title
     * after joining. Keep the rationale, evidenceGaps and degradedBehavior texts in step with
     * titleSetAllowed, since they describe the same switch.
     */
    val TITLE_ADVERTISING_SET: DevicePolicyEntry = DevicePolicyEntry(
        id = "peer-label-title-advertising-set",
        title = "Stream titles are advertised in a second legacy advertising set",
        matcher = DeviceMatcher(),
        effects = listOf(TitleAdvertisingSet),
        behaviour = "A phone broadcasting a titled stream (and a forwarder passing a title on) runs " +
            "a second non-connectable legacy advertising set whose scan response carries title " +
            "pages, so viewers see the title in the nearby list before joining. It starts only when " +
            "the free-set probe found at least two free sets, and a failed start changes nothing " +
            "else. Off: no title pages; the signed title still reaches viewers who join.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/le/AdvertisingSetCallback#ADVERTISE_FAILED_TOO_MANY_ADVERTISERS",
                "A start can fail because the controller has no free advertising set; other apps and the OS share them",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter#isMultipleAdvertisementSupported()",
                "Whether the chipset supports more than one concurrent advertisement",
            ),
            PolicySource(
                PolicySourceKind.BLUETOOTH_SPEC,
                "Bluetooth Core Specification 5.4, Vol 4, Part E, section 7.8.58 (LE Read Number of Supported Advertising Sets)",
                "The controller reports its own limit on advertising sets",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "none: no title-page run on a phone yet; the probe line BENCHMARK adv_set_probe " +
                "records each phone's free sets",
        ),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        origin =
            "Review R13/R15 of the naming design: a title advertised publicly needs its own " +
                "advertising set; the README listed 'no DeviceFamilyPolicy off-switch for extra " +
                "advertising sets' as open.",
        confidenceNote = "The mechanism is documented; which stacks mishandle two concurrent legacy sets is unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        fallback = "No title pages; viewers see the title after joining, from the signed copy.",
    )

    /** Every entry this file contributes. */
    val entries: List<DevicePolicyEntry> = listOf(TITLE_ADVERTISING_SET)

    /**
     * Whether a second, title-carrying advertising set may start on this
     * phone: true when an active entry without a component carries the
     * [TitleAdvertisingSet] effect.
     */
    fun titleSetAllowed(policy: ResolvedDevicePolicy = DeviceFamilyPolicy.current()): Boolean =
        policy.active.filter { it.component == null }.flatMap { it.effects }
            .any { it is TitleAdvertisingSet }
}
