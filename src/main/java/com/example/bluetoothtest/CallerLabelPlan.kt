/*
 * Holds the moment chosen for sending the caller's name label.
 */
package com.example.bluetoothtest

data class CallerLabelPlan(
    val name: LabelSendMoment,
)
