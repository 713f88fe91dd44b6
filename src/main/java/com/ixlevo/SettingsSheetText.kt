/*
 * Gives the back label in Spanish or English.
 */
package com.ixlevo

internal object SettingsSheetText {
    fun back(spanish: Boolean): String = if (spanish) "Volver" else "Back"
}
