package com.example.bluetoothtest

import java.util.UUID

// The GATT video data service: the client writes media to WRITE_UUID and the server notifies
// media on NOTIFY_UUID once the client enabled notifications through its CCCD.

/** The GATT video data service. */
val GATT_DATA_SERVICE_UUID: UUID = UUID.fromString("c8d5a201-9f88-4f65-a03d-7f5a2fb921fa")

/** Client-to-server media (write and write-without-response). */
val WRITE_UUID: UUID = UUID.fromString("c8d5a202-9f88-4f65-a03d-7f5a2fb921fa")

/** Server-to-client media (notify). */
val NOTIFY_UUID: UUID = UUID.fromString("c8d5a203-9f88-4f65-a03d-7f5a2fb921fa")

/** The Client Characteristic Configuration descriptor (0x2902). */
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
