/*
 * Holds one shop's listing and derives display values from it: a filtered neighborhood, a category
 * label in English or Spanish, availability from optional hours, and web and phone links.
 */
package com.ixlevo

import java.time.Instant

data class MarketShop(
    val id: String,
    val name: String,
    val type: String,
    val address: String,
    val neighborhood: String? = null,
    val businessClaimed: Boolean? = null,
    val informationReviewed: Boolean? = null,
    val pilotParticipant: Boolean? = null,
    val menuTemplate: String? = null,
    val menuStatus: String? = null,
    val description: String,
    val offerings: List<String> = emptyList(),
    val menu: List<MarketShopMenuItem> = emptyList(),
    val website: String? = null,
    val phone: String? = null,
    val logo: String? = null,
    val photos: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hours: MarketShopHours? = null
) {
    val visibleNeighborhood: String?
        get() = neighborhood?.let {
            // Only Downtown and Tower District pass through; any other neighborhood yields null,
            // as a missing one does.
            when (it) {
                "Downtown", "Tower District" -> it
                else -> null
            }
        }

    val hasCoordinate: Boolean
        get() = NearMeRules.isValidCoordinate(latitude, longitude)

    fun categoryLabel(spanish: Boolean): String = MarketText.templateLabel(menuTemplate, spanish)
        ?: if (spanish) {
            // Spanish maps the three known types and falls back to the raw type for any other.
            mapOf("Restaurant" to "Restaurante", "Retail" to "Comercio", "Other" to "Otros")[type] ?: type
        } else {
            type
        }

    /**
     * A shop with no hours reports UNKNOWN.
     */
    fun availability(now: Instant): MarketShopAvailability =
        hours?.availability(now) ?: MarketShopAvailability.UNKNOWN

    /**
     * A Restaurant with an empty menu still shows one unless its status is not_applicable or
     * owner_confirms_none; a null status keeps it shown.
     */
    val showsMenu: Boolean
        get() = menu.isNotEmpty() ||
            (type == "Restaurant" && menuStatus !in setOf("not_applicable", "owner_confirms_none"))

    val websiteUrl: String?
        get() = website?.takeIf { MarketRules.isHttpsUrl(it) }

    /**
     * Keeps only digits and plus, so "+1 (555) 010-0199" becomes "tel:+15550100199"; a value with
     * neither gives null.
     */
    val phoneUri: String?
        get() = phone?.filter { it.isDigit() || it == '+' }?.takeIf { it.isNotEmpty() }?.let { "tel:$it" }
}
