/*
 * Gives each tab's bar label, in Spanish when `spanish` is true and English otherwise.
 */
package com.ixlevo

internal object TabBarText {
    fun label(tab: AppTab, spanish: Boolean): String = when (tab) {
        AppTab.EVENTS -> if (spanish) "Eventos" else "Events"
        AppTab.YOU -> if (spanish) "Tú" else "You"
        AppTab.MARKET -> if (spanish) "Mercado local" else "Local Market"
    }
}
