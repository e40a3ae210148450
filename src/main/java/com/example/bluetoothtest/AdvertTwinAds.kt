package com.example.bluetoothtest

/**
 * The comparable bytes of an advertisement: every AD structure of a compared type, as a hex
 * string, header included.
 */
object AdvertTwinAds {
    private val COMPARED_TYPES = setOf(
        1, // flags
        2, // incomplete 16-bit
        3, // complete 16-bit
        6, // incomplete 128-bit
        7, // complete 128-bit
    )

    /** The compared structures, or null when a structure claims more bytes than the payload
     *  holds or no 16-bit UUID list carries 0x180a. */
    fun compared(bytes: ByteArray?): String? {
        if (bytes == null) return null
        var has180a = false
        val out = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val len = bytes[i].toInt() and 0xff
            // A zero length ends parsing; bytes after it are ignored.
            if (len == 0) break
            // A structure is its length byte plus len bytes; its last byte, at i + len, must be
            // inside the payload.
            if (i + len > bytes.size - 1) return null
            val type = bytes[i + 1].toInt() and 0xff
            if (type in COMPARED_TYPES) {
                // Header included: the length and type bytes are compared too.
                for (j in i..i + len) out.append("%02x".format(bytes[j].toInt() and 0xff))
                when (type) {
                    // 16-bit UUIDs are little-endian: 0x180a is 0a 18.
                    2, 3 -> for (k in i + 2..i + len - 1 step 2) {
                        if ((bytes[k].toInt() and 0xff) == 0x0a && (bytes[k + 1].toInt() and 0xff) == 0x18) has180a = true
                    }
                }
            }
            // Skips the length byte and the len bytes it counts.
            i += len + 1
        }
        // Structures are gathered before 0x180a is seen; only the final result depends on it.
        return if (has180a) out.toString() else null
    }
}
