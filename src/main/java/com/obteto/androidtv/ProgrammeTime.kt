package com.obteto.androidtv

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The local clock time ("21:30") of an XMLTV timestamp, or "" when it does not parse. */
internal fun programmeTime(value: String): String =
    runCatching { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }
        .getOrDefault("")

/** Epoch milliseconds of an XMLTV timestamp, or 0 when it does not parse. */
internal fun programmeEpoch(value: String): Long =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
