/*
 * Runs the LINK-purpose handshake through Bmh3Driver over length-framed streams. The driver's
 * result is then turned into a SecureBluetoothSession whose record reader and writer use the same
 * streams and the derived keys. The initiating side may swap in an override identity and passes
 * its own Wi-Fi marker. The responding side takes a first frame the caller has already read and
 * always reports no Wi-Fi marker of its own.
 */
package com.example.bluetoothtest

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

/** Bluetooth stream adapter for the BMH3 Link handshake. */
object Bmh3LinkHandshake {
    fun initiate(
        input: InputStream,
        output: OutputStream,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3InitiatorOptions,
        buildTag: BuildTag? = null,
    ): SecureBluetoothSession {
        // identityOverride replaces the given identity when set.
        val result = Bmh3Driver.initiate(
            Bmh3Purpose.LINK,
            Bmh3LinkChannel(input, output),
            options.identityOverride ?: identity,
            capabilities,
            options,
            "link",
            buildTag = buildTag,
        )
        // advancing is true only on the initiating side, so only it reports the peer's build tag.
        return session(input, output, result, advancing = true, ownWifiMarker = options.wifiMarker)
    }

    @Throws(Bmh3Failure::class, InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun respond(
        input: InputStream,
        output: OutputStream,
        firstFrame: ByteArray,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3ResponderOptions,
        buildTag: BuildTag? = null,
    ): SecureBluetoothSession {
        // firstFrame is handed in rather than read here, so the driver starts from a frame already
        // taken off input.
        val result = Bmh3Driver.respond(
            Bmh3Purpose.LINK,
            Bmh3LinkChannel(input, output),
            firstFrame,
            identity,
            capabilities,
            options,
            "link",
            buildTag,
        )
        return session(input, output, result, advancing = false, ownWifiMarker = false)
    }

    private fun session(
        input: InputStream,
        output: OutputStream,
        result: Bmh3Result,
        advancing: Boolean,
        ownWifiMarker: Boolean,
    ): SecureBluetoothSession {
        // Transport bit 0x80 is cleared from the peer's capabilities.
        val peerBuildTag = result.peer.buildTag
        // For example, a transportMask of 0xC1 becomes 0x41.
        val peerCapabilities = result.peer.capabilities.copy(
            transportMask = result.peer.capabilities.transportMask and 0x80.inv(),
        )
        // Only the initiating side reports the peer's build tag.
        if (advancing && peerBuildTag != null) LinkBuildTags.report(peerBuildTag)
        // The reader uses receiveKey and the writer uses sendKey. ownPseudonymNodeId is set only
        // for a pseudonymous own side with a non-empty ownSpki. result.wipe runs only after the
        // session has been constructed.
        return SecureBluetoothSession(
            peerNodeId = result.peer.nodeId,
            peerCapabilities = peerCapabilities,
            reader = SecureRecordReader(input, result.receiveKey),
            writer = SecureRecordWriter(output, result.sendKey),
            peerBuildTag = peerBuildTag,
            peerPseudonymous = result.peer.pseudonymous,
            ownPseudonymous = result.ownPseudonymous,
            ownPseudonymNodeId = result.ownSpki
                .takeIf { result.ownPseudonymous && it.isNotEmpty() }
                ?.let { NodeId.fromPublicKey(it) },
            qrTagMatched = result.qrTagMatched,
            peerRelaySeek = result.peer.relaySeek,
            ownWifiMarker = ownWifiMarker,
            peerWifiMarker = result.peer.wifiMarker,
            hopWifiKey = WifiHopPlumbing.hopUwOrNull(keyA = result.sendKey, keyB = result.receiveKey),
        ).also { result.wipe() }
    }
}
