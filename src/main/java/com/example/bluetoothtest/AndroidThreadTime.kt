/*
 * Builds the shared thread interpreter's ThreadTime from the device: wall-clock millis, the system
 * zone, the locale's time format for clock text, and DateUtils dates for day text.
 */
package com.example.bluetoothtest

import android.content.Context
import android.text.format.DateUtils
import java.time.ZoneId
import java.util.Date

/** Android clock/calendar capabilities for the shared thread interpreter. */
internal object AndroidThreadTime {
    fun create(context: Context): ThreadTime {
        // DateFormat is not thread-safe, so every use synchronizes on it.
        val clockFormat = android.text.format.DateFormat.getTimeFormat(context)
        // The zone is read once here, at create; day text always shows the date with an
        // abbreviated month, and includeYear chooses between showing the year and leaving it out.
        return ThreadTime(
            nowMs = System::currentTimeMillis,
            zone = ZoneId.systemDefault(),
            clockText = { timestampMs ->
                synchronized(clockFormat) { clockFormat.format(Date(timestampMs)) }
            },
            dayText = { timestampMs, includeYear ->
                val flags = DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_ABBREV_MONTH or
                    if (includeYear) DateUtils.FORMAT_SHOW_YEAR else DateUtils.FORMAT_NO_YEAR
                DateUtils.formatDateTime(context, timestampMs, flags)
            },
        )
    }
}
