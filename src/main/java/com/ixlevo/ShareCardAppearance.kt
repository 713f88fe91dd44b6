/*
 * Light and dark appearances, each holding its English and Spanish label.
 */
package com.ixlevo

enum class ShareCardAppearance(private val english: String, private val spanish: String) {
    LIGHT("Light", "Claro"),
    DARK("Dark", "Oscuro");
    fun label(spanish: Boolean): String = if (spanish) this.spanish else english
}
