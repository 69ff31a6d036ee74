package io.fenteno.views

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The date in UTC as ISO-8601 with milliseconds, e.g. 2024-05-01T12:30:00.000Z. */
fun Date.toISO8601(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)
