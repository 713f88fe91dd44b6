package com.ixlevo

/** Share-card design, with its raw id and English/Spanish labels. */
enum class ShareCardDesign(
    val raw: Int,
    private val english: String,
    private val spanish: String,
) {
    /**
     * Raw ids differ from declaration order, so ordinal cannot stand in for raw.
     */
    TICKET(2, "Ticket", "Boleto"),
    LIQUID(1, "Liquid", "Líquido"),
    TEXT(3, "Text", "Texto");

    fun label(spanish: Boolean): String = if (spanish) this.spanish else english
}
