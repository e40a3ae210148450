package com.example.bluetoothtest

/** Creates the Wi-Fi hop agent for a child link. */
internal object ChildHopAgentFactory : (WifiHopPorts) -> WifiHopAgent {
    /**
     * Each invocation delegates to newHopAgent with the given ports.
     */
    override fun invoke(ports: WifiHopPorts): WifiHopAgent = newHopAgent(ports)
}
