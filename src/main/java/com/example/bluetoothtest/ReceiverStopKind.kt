/*
 * Categories of receiver stop; only LOCAL_MEDIA skips automatic retry.
 */
package com.example.bluetoothtest

enum class ReceiverStopKind { LINK, ROUTE_WITHDRAWN, LOCAL_MEDIA, OTHER, STARTUP, JOIN_TIMEOUT }
