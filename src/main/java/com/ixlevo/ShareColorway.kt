/*
 * Defines a fixed catalog of named three-color palettes, each with an id and English and Spanish
 * labels. The companion builds the entries from packed 0xRRGGBB integers through make. The at
 * function maps any integer, including negatives, onto a catalog entry by wrapping around, so
 * callers can cycle through the palettes without bounds checks.
 */
package com.ixlevo

/**
 * As a data class, two colorways are equal only when the id, both names and the whole color list
 * match.
 */
data class ShareColorway(val id: String, val english: String, val spanish: String, val colors: List<ShareRGB>) {
    /**
     * true returns the Spanish name and false the English one.
     */
    fun label(spanish: Boolean) = if (spanish) this.spanish else english

    companion object {
        /**
         * Twenty-five entries in a fixed order. at selects an entry by its position, so inserting
         * or reordering entries changes which palette a given index yields.
         */
        val catalog = listOf(
            make("orchid-lime", "Orchid / lime", "Orquídea / lima", 0x6F36B6, 0xC3DE68, 0xEF9EC7),
            make("lagoon-coral", "Lagoon / coral", "Laguna / coral", 0x0D6474, 0xEE8D76, 0xEACD98),
            make("cobalt-apricot", "Cobalt / apricot", "Cobalto / albaricoque", 0x2D4695, 0xEDAC76, 0xCF85A8),
            make("cherry-sky", "Cherry / sky", "Cereza / cielo", 0x9D2450, 0x91C7DD, 0xE6D694),
            make("forest-lilac", "Forest / lilac", "Bosque / lila", 0x2B665C, 0xB7A0DB, 0xE9B79B),
            make("maroon-blush", "Maroon / blush", "Granate / rubor", 0x800020, 0xF2B8C6, 0xF6D7A7),
            make("rust-sage", "Rust / sage", "Óxido / salvia", 0xAD3F12, 0xA9C4A0, 0xF1D3A6),
            make("gold-plum", "Gold / plum", "Oro / ciruela", 0x8B6800, 0x9A6AA6, 0xEBD9A8),
            make("pine-peach", "Pine / peach", "Pino / durazno", 0x276333, 0xF4A988, 0xE8E1A0),
            make("indigo-marigold", "Indigo / marigold", "Índigo / caléndula", 0x3E3F8C, 0xF2B33D, 0xE9A3B4),
            make("plum-mint", "Plum / mint", "Ciruela / menta", 0x5B2A5E, 0x9FD8C3, 0xF0C9A0),
            make("teal-tangerine", "Teal / tangerine", "Verde azulado / mandarina", 0x0F5257, 0xF28C38, 0xF3D9B1),
            make("navy-rose", "Navy / rose", "Marino / rosa", 0x1D2F5A, 0xE8899E, 0xD9C7E8),
            make("olive-lavender", "Olive / lavender", "Oliva / lavanda", 0x4F5A1F, 0xB9A6E0, 0xEFD2A2),
            make("wine-turquoise", "Wine / turquoise", "Vino / turquesa", 0x5E1230, 0x6FC7C2, 0xF1C27D),
            make("ruby-ice", "Ruby / ice", "Rubí / hielo", 0xC4203A, 0x8FEFFF, 0xFFD0D8),
            make("copper-butter", "Copper / butter", "Cobre / mantequilla", 0xC2640F, 0xFFD97A, 0xFFF1DC),
            make("fuchsia-aqua", "Fuchsia / aqua", "Fucsia / aguamarina", 0xB3127F, 0x6EF0DC, 0xFFB3E0),
            make("jade-pistachio", "Jade / pistachio", "Jade / pistacho", 0x0B8A7A, 0xC4F5A8, 0xFFD6C2),
            make("coral-lilac", "Coral / lilac", "Coral / lila", 0xD9482E, 0xC9B3FF, 0xFFE3D6),
            make("ultramarine-bubblegum", "Ultramarine / bubblegum", "Ultramar / chicle", 0x2D45D1, 0xFF86D2, 0xFFF08A),
            make("grape-periwinkle", "Grape / periwinkle", "Uva / pervinca", 0x5527C4, 0x8AB8FF, 0xFF9FE0),
            make("rose-peach", "Rose / peach", "Rosa / durazno", 0xD9447F, 0xFFB48A, 0x7FE0F0),
            make("azure-watermelon", "Azure / watermelon", "Azul cielo / sandía", 0x0A7DB8, 0xFF7A8A, 0xD8D3F0),
            make("orchid-cornflower", "Orchid / cornflower", "Orquídea / aciano", 0xA21CC4, 0x9AA8FF, 0xFFC2F0),
        )

        /**
         * Only the low 24 bits of each hex argument are read, so any alpha byte above them is
         * dropped. Every catalog entry therefore has exactly three colors, in argument order.
         */
        private fun make(id: String, english: String, spanish: String, hex1: Int, hex2: Int, hex3: Int): ShareColorway =
            ShareColorway(id, english, spanish, listOf(ShareRGB.hex(hex1), ShareRGB.hex(hex2), ShareRGB.hex(hex3)))

        /**
         * floorMod keeps the result between 0 and 24, even for negative input. For example, at(-1)
         * gives index 24 (orchid-cornflower) and at(26) gives index 1 (lagoon-coral), so a counter
         * that keeps cycling never throws.
         */
        fun at(index: Int): ShareColorway =
            catalog[Math.floorMod(index, catalog.size)]
    }
}
