package com.ixlevo

// Surface and ink colours of the share card.
object ShareCardInk {
    fun surface(dark: Boolean): ShareRGB = ShareRGB.hex(if (dark) 0x151314 else 0xF8F4EC)

    fun ink(dark: Boolean): ShareRGB = ShareRGB.hex(if (dark) 0xFCFAF9 else 0x17121F)

    fun soft(dark: Boolean): ShareRGB = ink(dark).mix(surface(dark), 0.25)

    /**
     * Three gradient stops for the wordmark, taken from the colorway's
     * colours 1, 0 and 2. Each stop is mixed toward ink until it reaches
     * 3.2:1 contrast on the surface. If the whole gradient doesn't hold
     * 3:1, the stops are mixed further toward ink step by step, and as a
     * last resort the wordmark is plain ink.
     */
    fun wordmarkStops(colorway: ShareColorway, dark: Boolean): List<ShareRGB> {
        val palette = colorway.colors
        val base = surface(dark)
        val ink = ink(dark)
        // Indices wrap modulo the palette size, so a one- or two-colour palette still yields three
        // stops. An empty palette throws.
        fun color(i: Int) = palette[i % palette.size]

        // Every segment of the gradient must read against the surface.
        fun reads(base: ShareRGB, stops: List<ShareRGB>): Boolean {
            val samples = 33
            for (i in 1 until stops.size)
                for (s in 0 until samples)
                    // Each segment is sampled at t = s/32, both ends included, against 3.0, which
                    // is looser than the 3.2 per-stop target. The negated comparison makes a NaN
                    // contrast fail.
                    if (!(stops[i - 1].mix(stops[i], s / (samples - 1.0)).contrast(base) >= 3.0)) return false
            return true
        }

        val stops = listOf(color(1), color(0), color(2)).map { brand ->
            val ramp = (0..20).map { brand.mix(ink, it / 20.0) }
            // Walks toward ink in 0.05 steps. Falls back to plain ink if no step reaches 3.2.
            ramp.firstOrNull { it.contrast(base) >= 3.2 } ?: ink
        }

        if (reads(base, stops)) return stops

        // Pushes all stops toward ink together, 5% more each pass.
        for (ink2BrandT in 1..20) {
            val fallback = stops.map { it.mix(ink, ink2BrandT / 20.0) }
            if (reads(base, fallback)) return fallback
        }

        return listOf(ink, ink, ink)
    }
}
