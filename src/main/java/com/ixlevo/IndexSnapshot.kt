/*
 * Builds a DayIndex from a feed, a day and a visibility setting, using whatever instant now holds
 * when the call is made.
 */
package com.ixlevo

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate

/**
 * Only now.value reaches buildIndex, so later changes to now leave the returned index as it was.
 */
private suspend fun indexSnapshot(
    current: ManagedFeed,
    today: LocalDate,
    visibility: EventVisibility,
    now: MutableState<Instant>,
): DayIndex = buildIndex(
    current,
    today,
    now.value,
    visibility,
)
