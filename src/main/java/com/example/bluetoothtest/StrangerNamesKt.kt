@file:JvmName("StrangerNamesKt")

package com.example.bluetoothtest

/** Ties the naming feature to the wire fact it depends on: null for paired peers. */
fun DiscoveryAnnouncement.rotatingId(): ByteArray? =
    if (rotating) nodeIdPrefix.copyOf() else null
