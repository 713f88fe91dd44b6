/*
 * Turns an id and a category into a repeatable poured-colour background. params hashes the id into
 * a seeded generator and draws every shape and grain setting in a fixed order. Field combines
 * those settings with the category's four tones, a light or dark base and a legibility guard to
 * colour any point in field units. fill samples a Field on a coarse grid and interpolates it into
 * an interleaved RGB float buffer; applyFilm then adds blurred noise grain in place, and render
 * clamps and packs the buffer into opaque ARGB ints. checkCancel runs between rows and stages, and
 * can only stop the work by throwing.
 */
package com.ixlevo

/**
 * Deterministic poured-colour backgrounds: an id and a category pick the
 * banded field, its tones and its film grain.
 */
object Pour {

    /**
     * Channels use the 0–255 scale as Doubles and are never clamped here; mixing and grain may
     * push them outside that range until channel clamps them when packing.
     */
    class Rgb(val r: Double, val g: Double, val b: Double) {
        fun toArray(): DoubleArray = doubleArrayOf(r, g, b)
    }

    /**
     * Small 32-bit generator: each draw adds a fixed step to the Int state, letting it wrap, then
     * scrambles a copy. The same seed always yields the same sequence of values in [0, 1).
     */
    class Mulberry32(seed: Int) {
        private var state = seed
        fun next(): Double {
            state += 0x6D2B79F5
            var t = state
            t = (t xor (t ushr 15)) * (t or 1)
            t = t + ((t xor (t ushr 7)) * (t or 61)) xor t
            // Masking with 0xffffffffL reads the Int as unsigned, so a negative bit pattern still
            // maps into [0, 1) after dividing by 2^32.
            return (t xor (t ushr 14)).toLong().and(0xffffffffL) / 4294967296.0
        }

        /**
         * Discards n draws so that the draws after them keep their positions in the sequence.
         */
        fun skip(n: Int) {
            repeat(n) { next() }
        }
    }

    /**
     * fine and coarse are blur sigmas that applyFilm multiplies by density; mix is the coarse
     * share of the grain, amount a fraction of 255, and chroma scales the colour tint.
     */
    class Film(val fine: Double, val coarse: Double, val mix: Double, val amount: Double, val chroma: Double)

    /**
     * Built only by params. order maps a band index to a tone index, and strengths is indexed by
     * band; both hold four entries.
     */
    class Params(
        val seed: Long,
        val noise: Int,
        val order: IntArray,
        val angle: Double,
        val freq: Double,
        val warp: Double,
        val bands: Double,
        val edge: Double,
        val sheen: Double,
        val offsets: DoubleArray,
        val strengths: DoubleArray,
        val wave: Double,
        val waveK: Double,
        val film: Film,
    )

    private val WHITE = Rgb(255.0, 255.0, 255.0)

    // Four tones per category.
    private val HUES: Map<Category, IntArray> = mapOf(
        Category.ELECTRONIC to intArrayOf(0x5B45E6, 0x7655D8, 0x495DBD, 0x9978EA),
        Category.LATIN_MUSIC to intArrayOf(0xDB3A64, 0xB94372, 0xE56581, 0xC95288),
        Category.LIVE_MUSIC to intArrayOf(0xA346D6, 0x8856CA, 0xBC6DDB, 0xB449B8),
        Category.ARTS to intArrayOf(0xCC3F9C, 0xB84BA8, 0xD96DB1, 0xCB5487),
        Category.FIESTAS to intArrayOf(0xE9A21C, 0xD98A2B, 0xEDBC55, 0xCEAB35),
        Category.PARTIES to intArrayOf(0xF2694F, 0xE87C5F, 0xDF596D, 0xF29A73),
        Category.FOOD to intArrayOf(0x139E6B, 0x288A6E, 0x3EB185, 0x4C9A58),
        Category.CIVIC to intArrayOf(0x2F5FDE, 0x4D71CE, 0x4360B8, 0x648CDF),
        Category.HEALTH to intArrayOf(0x2BBFA4, 0x42AA9D, 0x3CAFAF, 0x69C8AF),
        Category.FAMILY_YOUTH to intArrayOf(0x0E8CA6, 0x329CAF, 0x2B809F, 0x56A8B7),
        Category.CRUISING to intArrayOf(0x2A3486, 0x434391, 0x354B91, 0x5B579E),
        Category.CYCLING to intArrayOf(0x2EA4EC, 0x489BDA, 0x4CB5DB, 0x678FCF),
        Category.SPORTING to intArrayOf(0x4E9E3A, 0x72A64C, 0x44935B, 0x83B36B),
        Category.UNCATEGORIZED to intArrayOf(0x7D8590, 0x8E8798, 0x758D96, 0x9795A0),
    )

    /**
     * ACTION is the base colour the field is poured over, INK the main text colour and ACCENT the
     * optional second text colour; the dark flag picks between each pair.
     */
    const val LIGHT_ACTION = 0xFAF7F0
    const val LIGHT_ACCENT = 0x800020
    const val DARK_ACTION = 0x211D1C
    const val DARK_ACCENT = 0xF06680
    const val LIGHT_INK = 0x111111
    const val DARK_INK = 0xECE8E4

    // Share of ink mixed over a tone when checking text contrast.
    const val INK_SHARE = 0.75

    // Minimum contrast ratio text must keep over the field.
    const val TEXT_SAFE = 5.4

    /**
     * One field unit is 58 dp, so at density 2 one unit spans 116 px, and a field coordinate is
     * pixels divided by that.
     */
    const val UNIT_DP = 58.0

    // The field is sampled every GRID_STEP pixels and interpolated between.
    const val GRID_STEP = 3

    // Largest canvas render accepts.
    const val MAX_WIDTH_PX = 4096
    const val MAX_HEIGHT_PX = 8192

    // Smallest canvas side render accepts.
    const val MIN_PX = 4

    /**
     * getValue throws NoSuchElementException for any category missing from HUES.
     */
    fun hues(category: Category): IntArray = HUES.getValue(category)

    /**
     * Unpacks 0xRRGGBB and ignores bits above 24; for example, 0x102030 gives 16, 32, 48.
     */
    fun rgb(hex: Int) =
        Rgb(((hex ushr 16) and 0xff).toDouble(), ((hex ushr 8) and 0xff).toDouble(), (hex and 0xff).toDouble())

    /**
     * Linear blend: k = 0 gives f and k = 1 gives t. k is not clamped, so values outside 0..1
     * extrapolate.
     */
    fun mix(f: Rgb, t: Rgb, k: Double) =
        Rgb(f.r + (t.r - f.r) * k, f.g + (t.g - f.g) * k, f.b + (t.b - f.b) * k)

    // sRGB channel to linear light.
    private fun lin(v: Double): Double {
        val s = v / 255
        // Standard sRGB decoding: a linear segment near black, then a 2.4 power curve.
        return if (s <= 0.04045) s / 12.92 else StrictMath.pow((s + 0.055) / 1.055, 2.4)
    }

    /**
     * WCAG relative luminance, from 0 for black to 1 for white.
     */
    fun luminance(c: Rgb) = 0.2126 * lin(c.r) + 0.7152 * lin(c.g) + 0.0722 * lin(c.b)

    fun contrast(a: Rgb, b: Rgb): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // WCAG contrast ratio, from 1 for equal luminances to 21 for black on white; the order of
        // the arguments does not matter.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05)
    }

    // Linear light back to an sRGB fraction.
    private fun encoded(l: Double): Double =
        if (l <= 0.0031308) l * 12.92 else StrictMath.pow(l, 0.4166666666666667) * 1.055 - 0.055

    // Gray of the same luminance.
    private fun gray(c: Rgb): Rgb {
        // Decoding to luminance and re-encoding gives a gray with the same luminance, so its
        // contrast against any colour is unchanged.
        val d = 255 * encoded(luminance(c))
        return Rgb(d, d, d)
    }

    // 64-bit FNV-1a over the UTF-8 bytes of the id.
    fun seed(id: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (c in id.encodeToByteArray()) {
            // Masking with 0xff stops bytes of 0x80 and above from sign-extending. The Long
            // multiply wraps on overflow.
            h = (h xor (c.toLong() and 0xff)) * 0x100000001b3L
        }
        return h
    }

    /**
     * Every value comes from one generator in a fixed draw order. Adding, removing or reordering a
     * draw shifts every later value and changes the background of every existing id; the skip
     * calls keep later draws at their positions.
     */
    fun params(id: String): Params {
        val sd = seed(id)
        // Folds the 64-bit hash into a 32-bit seed by xoring its high and low halves.
        val r = Mulberry32(((sd ushr 32) xor sd).toInt())
        val order = intArrayOf(0, 1, 2, 3)
        // Fisher–Yates shuffle: for each i from 3 down to 1, j is uniform in 0..i, so all 24
        // orders are possible.
        for (i in 3 downTo 1) {
            val j = Math.floor(r.next() * (i + 1)).toInt()
            val t = order[i]
            order[i] = order[j]
            order[j] = t
        }
        // angle lies in [-0.62, 0.62) radians and tilts the band direction through cos and sin in
        // Field.
        val angle = (r.next() * 2 - 1) * 0.62
        val freq = 0.42 + r.next() * 0.32
        val warp = 1.5 + r.next() * 1.7
        val bands = 1.4 + r.next() * 1.1
        val edge = 0.07 + r.next() * 0.2
        val sheen = 0.45 + r.next() * 0.55
        // Offsets in [0, 90) move each noise lookup in rawRgb to a different region of the noise
        // plane.
        val offsets = DoubleArray(8) { r.next() * 90 }
        r.skip(6)
        // Per-band strengths, shuffled the same way as order so bands get different weights.
        val sLib = doubleArrayOf(1.0, 0.22, 0.8, 0.48)
        for (i in 3 downTo 1) {
            val j = Math.floor(r.next() * (i + 1)).toInt()
            val t = sLib[i]
            sLib[i] = sLib[j]
            sLib[j] = t
        }
        r.skip(22)
        val wave = 0.12 + r.next() * 0.22
        val waveK = 0.7 + r.next() * 0.9
        val fine = 0.22 + r.next() * 0.16
        val coarse = 0.45 + r.next() * 0.3
        val mix = 0.15 + r.next() * 0.45
        val amount = 0.016 + r.next() * 0.012
        val chroma = 0.18 * r.next()
        // noise keeps the low 30 bits of the hash, so it is always a non-negative Int; rawRgb uses
        // it as the noise seed, and applyFilm uses it as the grain seed.
        return Params(
            sd,
            ((sd and 0x3fffffffL)).toInt(),
            order,
            angle,
            freq,
            warp,
            bands,
            edge,
            sheen,
            offsets,
            sLib,
            wave,
            waveK,
            Film(fine, coarse, mix, amount, chroma),
        )
    }

    /**
     * Integer lattice hash: the multiplications wrap on Int overflow, and the unsigned result
     * divided by 2^32 lies in [0, 1).
     */
    fun hash2(x: Int, y: Int, s: Int): Double {
        var h = x * 374761393 + y * 668265263 + s * 1274126177
        h = (h xor (h ushr 13)) * 1103515245
        h = h xor (h ushr 16)
        return h.toLong().and(0xffffffffL) / 4294967296.0
    }

    /**
     * Value noise: hashes at the four corners of the unit cell are blended with smoothstep
     * weights, so the result stays in [0, 1] and is continuous across cell borders.
     */
    fun vnoise(x: Double, y: Double, s: Int): Double {
        val x0 = Math.floor(x)
        val y0 = Math.floor(y)
        val xi = x0.toInt()
        val yi = y0.toInt()
        val fx = x - x0
        val fy = y - y0
        val ux = fx * fx * (3 - 2 * fx)
        val uy = fy * fy * (3 - 2 * fy)
        val a = hash2(xi, yi, s)
        val b = hash2(xi + 1, yi, s)
        val c = hash2(xi, yi + 1, s)
        val d = hash2(xi + 1, yi + 1, s)
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy
    }

    /**
     * Three octaves with amplitudes 0.5, 0.25 and 0.125 sum to 0.875. Dividing by that keeps the
     * result in [0, 1], and the shifted coordinates and seeds make the octaves differ.
     */
    fun fbm(x: Double, y: Double, s: Int): Double {
        var v = 0.0
        var amp = 0.5
        val nx = x
        val ny = y
        v += amp * vnoise(nx, ny, s)
        amp *= 0.5
        v += amp * vnoise(nx * 2.03 + 5.2, ny * 2.03 + 1.3, s + 101)
        amp *= 0.5
        v += amp * vnoise(nx * 4.01 + 9.1, ny * 4.01 + 3.7, s + 202)
        return v / 0.875
    }

    /**
     * Clamped smoothstep: 0 at or below e0, 1 at or above e1. For example, e0 0.4, e1 0.6 and x
     * 0.5 give t 0.5 and a result of 0.5.
     */
    fun smooth(e0: Double, e1: Double, x: Double): Double {
        val t = Math.min(1.0, Math.max(0.0, (x - e0) / (e1 - e0)))
        return t * t * (3 - 2 * t)
    }

    /**
     * floorMod keeps negative cells in 0..3, so -1 maps to 3 and 5 maps to 1.
     */
    private fun band(k: Double): Int = Math.floorMod(k.toInt(), 4)

    // Samples the field on a GRID_STEP lattice, then interpolates every pixel bilinearly.
    internal fun fill(field: Field, width: Int, height: Int, unitPx: Double, checkCancel: () -> Unit): FloatArray {
        // The +2 makes sure the right and bottom neighbours exist for the last pixel. For width
        // 10, gw is 5, sampling pixels 0, 3, 6, 9 and 12; pixel 9 lies in cell 3 and reads cell 4.
        val gw = (width + 2) / GRID_STEP + 1
        val gh = (height + 2) / GRID_STEP + 1
        val grid = DoubleArray(gw * gh * 3)
        for (gy in 0 until gh) {
            checkCancel()
            for (gx in 0 until gw) {
                // The grid position is converted from pixels to field units by dividing by unitPx.
                val c = field.sampleRgb(gx * GRID_STEP / unitPx, gy * GRID_STEP / unitPx)
                val o = (gy * gw + gx) * 3
                grid[o] = c.r
                grid[o + 1] = c.g
                grid[o + 2] = c.b
            }
        }
        val out = FloatArray(width * height * 3)
        for (y in 0 until height) {
            // Cancellation is checked every 64 rows to keep its cost small.
            if (y % 64 == 0) checkCancel()
            val sy = y / GRID_STEP.toDouble()
            val y0 = Math.floor(sy)
            val ty = sy - y0
            val row = y0.toInt()
            for (x in 0 until width) {
                val sx = x / GRID_STEP.toDouble()
                val x0 = Math.floor(sx)
                val tx = sx - x0
                // i10 is the next grid column and i01 the next grid row; each entry is three
                // floats wide.
                val i00 = (row * gw + x0.toInt()) * 3
                val i10 = i00 + 3
                val i01 = i00 + gw * 3
                val i11 = i01 + 3
                val o = (y * width + x) * 3
                for (ch in 0 until 3) {
                    val a = grid[i00 + ch]
                    val top = a + (grid[i10 + ch] - a) * tx
                    val b = grid[i01 + ch]
                    // Bilinear blend: interpolate along x on the top and bottom grid rows, then
                    // along y between them.
                    out[o + ch] = (top + (b + (grid[i11 + ch] - b) * tx - top) * ty).toFloat()
                }
            }
        }
        return out
    }

    // Each value is the sum of three uniforms, centred on zero.
    internal fun noiseField(count: Int, seed: Int): FloatArray {
        val rng = Mulberry32(seed)
        // The sum of three uniforms minus 1.5 lies in (-1.5, 1.5), with mean 0 and variance 0.25.
        return FloatArray(count) { (rng.next() + rng.next() + rng.next() - 1.5).toFloat() }
    }

    // Separable Gaussian blur with clamped edges; small sigmas return the input.
    internal fun blurred(field: FloatArray, width: Int, height: Int, sigma: Double, checkCancel: () -> Unit): FloatArray {
        // Below this sigma, the returned array is the input itself rather than a copy.
        if (sigma < 0.3) return field
        // The kernel spans 2.5 sigma on each side; sigma 0.8 gives rad 2 and a window of 5.
        val rad = Math.max(1, Math.ceil(2.5 * sigma).toInt())
        val win = rad * 2 + 1
        val w = DoubleArray(win) { i -> StrictMath.exp(-((i - rad) * (i - rad)).toDouble() / (2 * sigma * sigma)) }
        val s = w.sum()
        for (i in w.indices) w[i] = (w[i] / s).toFloat().toDouble() // weights kept at float precision
        val tmp = FloatArray(field.size)
        val out = FloatArray(field.size)
        for (i in 0 until height) {
            if (i % 64 == 0) checkCancel()
            val row = i * width
            for (j in 0 until width) {
                var acc = 0.0
                // Fast path when the whole window lies inside the row; otherwise indices are
                // clamped to the row ends, repeating the edge pixels.
                if (j >= rad && j + rad < width) {
                    val base = row + j - rad
                    for (k in 0 until win) acc += w[k] * field[base + k]
                } else {
                    for (k in -rad..rad) acc += w[k + rad] * field[row + Math.min(width - 1, Math.max(0, j + k))]
                }
                tmp[row + j] = acc.toFloat()
            }
        }
        val col = DoubleArray(width)
        // The vertical pass adds whole clamped source rows into col, weighted, rather than walking
        // down each column.
        for (j in 0 until height) {
            if (j % 64 == 0) checkCancel()
            col.fill(0.0)
            for (k in 0 until win) {
                val wk = w[k]
                val src = Math.min(height - 1, Math.max(0, j - rad + k)) * width
                for (i in 0 until width) col[i] += tmp[src + i] * wk
            }
            val row = j * width
            for (i in 0 until width) out[row + i] = col[i].toFloat()
        }
        return out
    }

    // Scales to unit RMS, estimated from every seventh sample.
    internal fun unitField(f: FloatArray): FloatArray {
        var sum = 0.0
        var n = 0
        for (i in f.indices step 7) {
            val v = f[i].toDouble()
            sum += v * v
            n++
        }
        // max(1, n) avoids dividing by zero on an empty array, and an RMS of zero divides by 1,
        // leaving the values unchanged.
        val rms = Math.sqrt(sum / Math.max(1, n))
        val d = (if (rms > 0.0) rms else 1.0).toFloat().toDouble()
        return FloatArray(f.size) { (f[it] / d).toFloat() }
    }

    // Adds film grain in place: fine and coarse luminance grain, plus a chroma tint unless grayed.
    internal fun applyFilm(
        rgb: FloatArray, width: Int, height: Int, film: Film, seed: Int, scale: Double,
        dark: Boolean, grayed: Boolean, checkCancel: () -> Unit
    ) {
        val n = width * height
        // scale is the density, so blur sigmas grow with pixel density; the distinct xor constants
        // give the fine, coarse and tint fields different noise.
        val fine = unitField(blurred(noiseField(n, seed xor 0x1234), width, height, film.fine * scale, checkCancel))
        checkCancel()
        val coarse = unitField(blurred(noiseField(n, seed xor 0x5678), width, height, film.coarse * scale, checkCancel))
        checkCancel()
        // Grayed output gets no tint: chroma 0 leaves tint as all zeros.
        val chroma = if (grayed) 0.0 else film.chroma
        val tint = if (chroma > 0.0) {
            unitField(blurred(noiseField(n, 0x9abc xor seed), width, height, film.coarse * scale, checkCancel))
        } else {
            FloatArray(n)
        }
        checkCancel()
        // Grain amplitude in 0–255 units: an amount of 0.02 gives 5.1, or 3.825 on a dark
        // background.
        val amp = (film.amount * 255.0 * (if (dark) 0.75 else 1.0)).toFloat().toDouble()
        val mixK = film.mix.toFloat().toDouble()
        val keep = (1.0 - mixK).toFloat().toDouble()
        val chromaAmp = (chroma.toFloat() * amp).toFloat().toDouble()
        for (p in 0 until n) {
            val i0 = p * 3
            val r = rgb[i0].toDouble()
            val g = rgb[i0 + 1].toDouble()
            val b = rgb[i0 + 2].toDouble()
            val luma = ((0.299 * r + 0.587 * g + 0.114 * b).toFloat() / 255.0).toFloat().toDouble()
            // Grain peaks in the midtones.
            val weight = (2.2 * luma * (1.0 - luma) + 0.45).toFloat().toDouble()
            // Fine and coarse grain are blended by mix, then scaled by the amplitude and the
            // midtone weight; a luma of 0.5 gives a weight of 1.0, and black or white gives 0.45.
            val grain = ((fine[p] * keep + coarse[p] * mixK).toFloat() * amp * weight).toFloat().toDouble()
            val hue = (tint[p] * chromaAmp * weight).toFloat().toDouble()
            // The tint shifts red up and blue down, with green moved by -0.3 of it. Results are
            // not clamped until channel runs.
            rgb[i0] = (r + grain + hue).toFloat()
            rgb[i0 + 1] = (g + grain - 0.3 * hue).toFloat()
            rgb[i0 + 2] = (b + grain - hue).toFloat()
        }
    }

    internal fun renderRgb(
        id: String, category: Category, widthPx: Int, heightPx: Int, density: Double,
        dark: Boolean, grayed: Boolean, nextLine: Boolean, checkCancel: () -> Unit = {}
    ): FloatArray? {
        // The literal 4 matches MIN_PX; an out-of-range size yields null instead of throwing.
        if (widthPx < 4 || heightPx < 4 || widthPx > MAX_WIDTH_PX || heightPx > MAX_HEIGHT_PX) return null
        val pr = params(id)
        val u = UNIT_DP * density
        // widthPx / u is the canvas width in field units, which Field uses for its horizontal
        // fade.
        val f = Field(pr, category, dark, grayed, nextLine, widthPx / u)
        val buf = fill(f, widthPx, heightPx, u, checkCancel)
        if (grayed && f.hasAccent && f.accentSafe < TEXT_SAFE) return buf // no film in this case
        applyFilm(buf, widthPx, heightPx, pr.film, pr.noise, density, dark, grayed, checkCancel)
        return buf
    }

    // Renders to 0xAARRGGBB pixels; null when the size is out of range.
    fun render(
        id: String, category: Category, widthPx: Int, heightPx: Int, density: Double,
        dark: Boolean, grayed: Boolean, nextLine: Boolean, checkCancel: () -> Unit = {}
    ): IntArray? {
        val buf = renderRgb(id, category, widthPx, heightPx, density, dark, grayed, nextLine, checkCancel) ?: return null
        val out = IntArray(widthPx * heightPx)
        for (i in out.indices) {
            val r = channel(buf[3 * i]); val g = channel(buf[3 * i + 1]); val b = channel(buf[3 * i + 2])
            // Alpha is always 0xFF, so every pixel is opaque.
            out[i] = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
        }
        return out
    }

    /**
     * Rounds to the nearest integer and clamps to 0..255, absorbing any overshoot from the field
     * or the grain.
     */
    private fun channel(v: Float): Int = Math.round(v.toDouble()).coerceIn(0L, 255L).toInt()

    /**
     * Colours points of the field given in units (u across, v down). sampleRgb applies the
     * legibility guard, while rawRgb and raw return the unguarded colour.
     */
    class Field(
        private val p: Params,
        category: Category,
        private val dark: Boolean,
        grayed: Boolean,
        nextLine: Boolean,
        private val wu: Double,
    ) {
        private val tones: Array<Rgb> = Pour.hues(category).map { Pour.rgb(it) }
            .let { list -> if (grayed) list.map { Pour.gray(it) } else list }
            .toTypedArray()
        val base: Rgb = Pour.rgb(if (dark) DARK_ACTION else LIGHT_ACTION)
        private val ink: Rgb = Pour.rgb(if (dark) DARK_INK else LIGHT_INK)
        private val accent: Rgb? = if (nextLine) Pour.rgb(if (dark) DARK_ACCENT else LIGHT_ACCENT) else null
        // The accent requirement is capped at what the accent reaches on the base, never above
        // TEXT_SAFE; without an accent it is 0.
        val accentSafe: Double = if (accent != null) Math.min(TEXT_SAFE, Pour.contrast(accent, base)) else 0.0
        private val alpha: Double = if (dark) 0.33 else 0.3
        private val cos: Double = StrictMath.cos(p.angle)
        private val sin: Double = StrictMath.sin(p.angle)

        val hasAccent: Boolean
            get() = accent != null

        // Ink and, when present, the accent must stay legible over the colour.
        private fun readable(c: Rgb): Boolean {
            // Models text as ink laid 75% over c and requires that blend to reach TEXT_SAFE
            // against c itself.
            if (Pour.contrast(Pour.mix(c, ink, INK_SHARE), c) < TEXT_SAFE) return false
            val a = accent ?: return true
            return Pour.contrast(a, c) >= accentSafe
        }

        // Pulls an unreadable colour toward the base by bisection until it is readable.
        private fun guarded(c: Rgb): Rgb {
            if (readable(c)) return c
            var lo = 0.0
            var hi = 1.0
            // Seven halvings narrow the readable mix share to within 1/128.
            for (i in 0 until 7) {
                val mid = (lo + hi) / 2
                if (readable(Pour.mix(base, c, mid))) {
                    lo = mid
                } else {
                    hi = mid
                }
            }
            // lo only ever holds a share that passed, so if none passed, lo stays 0 and the base
            // colour is returned.
            return Pour.mix(base, c, lo)
        }

        fun sampleRgb(u: Double, v: Double): Rgb = guarded(rawRgb(u, v))

        fun sample(u: Double, v: Double): DoubleArray = sampleRgb(u, v).toArray()

        fun raw(u: Double, v: Double): DoubleArray = rawRgb(u, v).toArray()

        fun rawRgb(u: Double, v: Double): Rgb {
            val offsets = p.offsets
            val noise = p.noise
            val x = u * p.freq
            val y = v * p.freq
            // Domain warping: two fbm fields displace the coordinates of a third, giving the swirl
            // that bends the bands.
            val warpX = Pour.fbm(offsets[0] + x, offsets[1] + y, noise)
            val warpY = Pour.fbm(x + offsets[2], y + offsets[3], noise + 7)
            val swirl = Pour.fbm(x + warpX * 2.4 + offsets[4], y + warpY * 2.4 + offsets[5], noise + 13)
            // The phase combines a tilted linear ramp, the swirl scaled by warp and a sine wave;
            // each whole number of phase is one band.
            val phase = (cos * u + sin * v * 2.4) * 0.2 * p.bands + p.warp * swirl +
                    p.wave * StrictMath.sin(p.waveK * u + 1.1 * v + offsets[6])
            val cell = Math.floor(phase)
            val t = phase - cell
            val i = Pour.band(cell)
            val j = Pour.band(cell + 1.0)
            val s0 = p.strengths[i]
            val s1 = p.strengths[j]
            // Across the border between band i and band j, at t = 0.5, the tone blends over a
            // half-width of edge on each side.
            val k = Pour.smooth(0.5 - p.edge, p.edge + 0.5, t)
            val tone = Pour.mix(tones[p.order[i]], tones[p.order[j]], k)
            val strength = (s1 - s0) * k + s0
            val step = Math.abs(s0 - s1)
            val dir = if (s0 > s1) -1.0 else 1.0
            // Rim and glint sit on opposite sides of the border. With s0 1.0, s1 0.22 and edge
            // 0.1: dir is -1, the rim is centred at t 0.43, the glint at 0.59, and the rim width
            // is 0.053; equal strengths make step 0, which removes both.
            val rimWidth = p.edge * 0.18 + 0.035
            // Dark rim on one side of the band edge, sheen on the other.
            val dRim = (t - (p.edge * dir * 0.7 + 0.5)) / rimWidth
            val rim = StrictMath.exp(-dRim * dRim) * step
            val dGlint = (t - (0.5 - dir * p.edge * 0.9)) / (rimWidth * 0.7)
            val glint = StrictMath.exp(-dGlint * dGlint) * p.sheen * step
            val body = strength * ((1.0 - Pour.smooth(0.04, 0.5, Math.abs(t - 0.5))) * 0.26 + 0.74) + 0.6 * rim
            val shaded = Pour.mix(tone, Rgb(tone.r * 0.68, tone.g * 0.68, tone.b * 0.68), rim * 0.65)
            // Coverage rises from 0.72 to 1.0 as u goes from 30% to 95% of the width in units.
            val fade = Pour.smooth(wu * 0.3, wu * 0.95, u) * 0.28 + 0.72
            val poured = Pour.mix(
                base, shaded,
                Math.min(1.0, alpha * 1.5 * body * ((warpY - 0.5) * 0.2 * 2.0 + 0.9) * fade),
            )
            // The glint lightens toward white, at most halfway, and much less on dark backgrounds.
            return Pour.mix(poured, Pour.WHITE, Math.min(0.5, (if (dark) 0.1 else 0.35) * glint * alpha * 2.0))
        }
    }
}
