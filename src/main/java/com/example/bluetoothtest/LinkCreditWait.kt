package com.example.bluetoothtest

/**
 * Time a link's sender spent waiting for credits: [sleptNs] spent sleeping and
 * [exemptedWaitNs] spent waiting while exempted.
 */
class LinkCreditWait(val sleptNs: Long, val exemptedWaitNs: Long)
