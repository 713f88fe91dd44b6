package com.ixlevo

/**
 * Equality and hashing compare id, title and text together.
 */
internal data class SoftwareNotice(
    val id: String,
    val title: String,
    val text: String,
)
