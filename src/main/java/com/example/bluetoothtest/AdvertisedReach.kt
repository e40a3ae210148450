package com.example.bluetoothtest

/** One reachable node as its advert declares it. */
class AdvertisedReach(
    val entry: ReachPageEntry,
    val relay: Boolean,
)
