package com.ixlevo

import java.time.Instant

/** One event of the managed feed, as ManagedFeedDecoder builds it. */
data class Event(
    val id: String,
    val title: Bilingual,
    val description: Bilingual,
    val venue: Bilingual,
    val address: Bilingual,
    val category: Category,
    val latitude: Double?,
    val longitude: Double?,
    val startDate: Instant?,
    val endDate: Instant?,
    val startLocalDate: String?,
    val sourceCalendarDate: String?,
    val endLocalDate: String?,
    val sourceMonthDay: String?,
    val startTime: String?,
    val endTime: String?,
    val doorsTime: String?,
    val sourceURL: String?,
    val sourceProfile: String?,
    val sourceTimezone: String?,
    val dateBasis: String?,
    val recurrence: Recurrence?,
    val review: Review?,
    val accuracy: Accuracy?,
    val admission: Admission?,
    val ticketURL: String?,
    val flyerURL: String?,
    val discoveryCredit: DiscoveryCredit?,
) {
    /** Both coordinates are present; the decoder allows only both or neither. */
    val hasCoordinate: Boolean get() = latitude != null && longitude != null

    /** The source gives a day but no time of day, so no start clock is shown. */
    val isDateOnly: Boolean get() = dateBasis == "date-only"
}
