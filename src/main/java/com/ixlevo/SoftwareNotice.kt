package com.ixlevo

import android.content.Context

/**
 * Equality and hashing compare id, title and text together.
 */
internal data class SoftwareNotice(
    val id: String,
    val title: String,
    val text: String,
)

/** Id prefix of the Play Billing notices, which have their own settings page. */
internal const val BILLING_PREFIX = "billing-"

/**
 * The bundled fonts' licences and Play Billing's third-party notices; a notice whose asset can't
 * be read is left out.
 */
internal suspend fun loadSoftwareNotices(context: Context): List<SoftwareNotice> = (
    listOf(
        SoftwareNotice("nimbus-sans", SettingsText.NIMBUS, loadNimbusSansOfl(context)),
        SoftwareNotice("share-card-inter-tight", "Inter Tight", loadShareCardOfl(context)),
    ) + loadBillingNotices(context).map { (name, text) -> SoftwareNotice(BILLING_PREFIX + name, name, text) }
).filter { it.text.isNotEmpty() }
