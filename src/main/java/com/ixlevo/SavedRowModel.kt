package com.ixlevo

/**
 * View model for one saved row: display strings plus the row's state fields.
 */
data class SavedRowModel(
    val id: String,
    val day: String?,
    val title: String,
    val titleWords: Bilingual,
    val whenLine: String,
    val venueLine: String,
    val venueSpoken: String?,
    /** Value label, such as a price. */
    val value: String?,
    val category: Category,
    val past: Boolean,
    val farther: Boolean,
    /** Identity of the saved entry; defaults to the row id. */
    val entryId: String = id,
    /** Note on the day scope of the save, if any. */
    val scopeNote: String? = null,
    /** Tag id of the row; defaults to the row id. */
    val tagId: String = id,
    /** Whether the row opens its event. */
    val navigable: Boolean = true,
    /** Short state label for the row, if any. */
    val stateLabel: String? = null,
    /** Explanatory line for the row's status, if any. */
    val statusNote: String? = null,
    /** Whether the row can be removed. */
    val removable: Boolean = true,
)
