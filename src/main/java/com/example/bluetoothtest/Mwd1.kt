package com.example.bluetoothtest

/**
 * MWD1 frame: the magic, a byte 1, then a 22-byte rotating-ID announcement.
 */
class Mwd1(announcement: ByteArray) {
    init {
        // The size is checked first, so isRotatingAnnouncement always sees exactly 22 bytes.
        needSize(announcement, 22, "MWD1 announcement")
        require(WifiWire.isRotatingAnnouncement(announcement)) {
            "MWD1 carries only a rotating-ID announcement"
        }
    }

    private val announcementBytes: ByteArray = announcement.copyOf()

    val announcement: ByteArray get() = announcementBytes.copyOf()

    /**
     * The encoded frame is the magic plus 23 bytes: the byte 1, then the announcement.
     */
    fun encode(): ByteArray =
        WifiWire.MAGIC_MWD1 + byteArrayOf(1) + announcement
}
