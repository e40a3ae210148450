package com.example.bluetoothtest

import java.io.File
import java.util.Properties

/**
 * All daily/hourly ingress counters in one file, sealed with the AtRestCipher.
 * Contains only counters and coarse time identifiers — no identity, sender graph, node IDs, or content.
 */
class GlobalIngress(
    private val file: File,
    private val clock: () -> Long,
    private val cipher: AtRestCipher,
    private val limits: MessagingV2Limits
) {
    private val props: Properties = readSealedProperties(file, cipher)

    private fun hour() = StoreForwardFormat.hourOf(clock())
    private fun day() = StoreForwardFormat.dayOfHour(hour())

    // Counter for the current day; reads as 0 once the stored day is no longer today.
    private fun dayValue(key: String): Long =
        if (props.getProperty("day")?.toIntOrNull() == day()) props.getProperty(key)?.toLongOrNull() ?: 0L else 0L

    // Counter for the current hour; reads as 0 once the stored hour is no longer the current one.
    private fun hourValue(key: String): Long =
        if (props.getProperty("hour")?.toIntOrNull() == hour()) props.getProperty(key)?.toLongOrNull() ?: 0L else 0L

    /**
     * add never checks the limits, so a counter can pass its cap; the result is clamped to zero
     * rather than going negative.
     */
    @Synchronized fun remaining(contact: Boolean): Long = if (contact) {
        limits.contactsDailyBytes - dayValue("contacts")
    } else {
        // Non-contact traffic gets whichever of its daily and hourly allowances is smaller.
        minOf(
            limits.nonContactDailyBytes - dayValue("others"),
            limits.nonContactHourlyBytes - hourValue("othersHour")
        )
    }.coerceAtLeast(0L)

    @Synchronized fun add(contact: Boolean, bytes: Long) {
        val d = day(); val h = hour()
        val contacts = dayValue("contacts") + if (contact) bytes else 0L
        val others = dayValue("others") + if (contact) 0L else bytes
        val othersHour = hourValue("othersHour") + if (contact) 0L else bytes
        // Day and hour are written only after all three counters are read, so counters left from
        // an earlier day or hour count as zero before the new bytes are added.
        props.setProperty("day", d.toString()); props.setProperty("hour", h.toString())
        props.setProperty("contacts", contacts.toString())
        props.setProperty("others", others.toString())
        props.setProperty("othersHour", othersHour.toString())
        // Every add rewrites the whole sealed file.
        writeSealedProperties(file, cipher, props)
    }
}
