package com.example.bluetoothtest

/** The request of attempt [gen] was filed; [ok] tells whether filing succeeded. */
data class RequestFiled(override val gen: Long, val ok: Boolean) : AttemptEvent
