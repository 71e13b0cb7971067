package com.zenrilor.data.repositories

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

// Missing parts fall back to 0000-01-01T00:00:00 with a zero offset.
internal fun com.zenrilor.api.models.ZonedDateTime?.toCDZonedDateTime(): ZonedDateTime =
    ZonedDateTime.of(
        LocalDateTime.of(
            this?.dateTime?.date?.year ?: 0,
            this?.dateTime?.date?.month ?: 1,
            this?.dateTime?.date?.day ?: 1,
            this?.dateTime?.time?.hour ?: 0,
            this?.dateTime?.time?.minute ?: 0,
            this?.dateTime?.time?.second ?: 0,
            this?.dateTime?.time?.nano ?: 0
        ),
        ZoneOffset.ofTotalSeconds(this?.offset?.totalSeconds ?: 0)
    )
