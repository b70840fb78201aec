package com.zentalix.blizzard.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Turns the server's message timestamps into the short form the message screens show. */
object MessageDates {
    private val inputPatterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")

    /**
     * "2024-01-15 14:30:00" gives "Jan 15, 2:30 PM". A blank value gives null; one in no known
     * pattern is shown as it came.
     */
    fun display(raw: String): String? {
        if (raw.isBlank()) return null
        for (pattern in inputPatterns) {
            try {
                val date = SimpleDateFormat(pattern, Locale.US).parse(raw) ?: continue
                return SimpleDateFormat("MMM d, h:mm a", Locale.US).format(date)
            } catch (e: ParseException) {
                // Try the next pattern.
            }
        }
        return raw
    }
}
