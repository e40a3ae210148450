package com.example.bluetoothtest

/**
 * Wi-Fi policy view of the device, resolved from [DeviceFamilyPolicy.current]
 * through [ResolvedWifiPolicyView].
 */
object DeviceWifiPolicyView : WifiPolicyView by ResolvedWifiPolicyView({ DeviceFamilyPolicy.current() })
