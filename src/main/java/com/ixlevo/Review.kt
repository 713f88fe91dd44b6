package com.ixlevo

/**
 * Reviewed wording for one candidate. [replacesEventIDs] lists the events this candidate replaces.
 * [yearAssumed] tells whether the year of the date was assumed. [disclaimer] and [timeLabel] are
 * optional bilingual texts; [sourceLanguages] holds optional language codes of the source.
 */
data class Review(
    val candidateID: String,
    val kind: String,
    val status: String,
    val yearAssumed: Boolean,
    val disclaimer: Bilingual?,
    val searchQuery: String,
    val sourcePostIDs: List<String>,
    val publicationDates: List<String>,
    val replacesEventIDs: List<String>,
    val additionalDateKeys: List<String>,
    /** Free-form time wording, if any. */
    val timeLabel: Bilingual?,
    val sourceLanguages: List<String>?
)
