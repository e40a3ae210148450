package com.example.bluetoothtest

/** Delivery state of an outbox record. */
enum class OutboxStatus { QUEUED, CARRIED, DELIVERED, FAILED }
