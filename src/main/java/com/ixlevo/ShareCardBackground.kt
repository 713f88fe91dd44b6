/*
 * Lists the two portrait-card backgrounds, each with an English and a Spanish label.
 */
package com.ixlevo

/**
 * The two portrait-card backgrounds.
 */
enum class ShareCardBackground(private val english: String, private val spanish: String) {
    BLUR("Blur", "Desenfoque"),
    HOLOGRAPHIC("Holographic", "Holográfico");

    fun label(spanish: Boolean): String = if (spanish) this.spanish else english
}
