package com.ixlevo

import java.text.BreakIterator
import java.util.Locale

/**
 * The shared rules for location labels on the map:
 *
 *  - Labels are title-derived: whitespace runs collapse to one space and empty
 *    runs at the ends are dropped.
 *  - Truncation is grapheme-bounded to [MAX] with an ellipsis; trailing whitespace,
 *    punctuation and symbols at the cut drop first.
 */
object MapLabels {
    /** Maximum graphemes shown before truncation. */
    const val MAX = 14
    /**
     * The ellipsis counts as one grapheme within the limit.
     */
    const val ELLIPSIS = "…"

    /** Grapheme (extended-cluster) split of [text].
        @threading Pure. */
    private fun graphemes(text: String): List<String> {
        // Character breaks follow grapheme clusters, so an emoji sequence or a letter with
        // combining marks stays whole.
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).also { it.setText(text) }
        val graphemes = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        // Empty text yields no boundary before DONE, so the list is empty.
        while (end != BreakIterator.DONE) {
            graphemes.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return graphemes
    }

    /** True for whitespace, punctuation and symbol glyphs — the run that truncation
     *  drops before adding the ellipsis.
     *  @threading Pure. */
    private fun dropsAtCut(cluster: String): Boolean {
        // Only the first code point decides. A letter followed by a combining accent counts as a
        // letter.
        val head = cluster.codePointAt(0)
        // isSpaceChar also catches no-break spaces, which isWhitespace excludes.
        if (Character.isWhitespace(head) || Character.isSpaceChar(head)) return true
        return when (Character.getType(head).toByte().toInt()) {
            Character.DASH_PUNCTUATION.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.MATH_SYMBOL.toInt(),
            Character.CURRENCY_SYMBOL.toInt(),
            Character.MODIFIER_SYMBOL.toInt(),
            Character.OTHER_SYMBOL.toInt() -> true
            else -> false
        }
    }

    /**
     * The label for a source [title]: whitespace collapsed and trimmed, then
     * truncated to [limit] graphemes with the ellipsis.
     * @threading Pure.
     */
    fun derived(title: String, limit: Int = MAX): String {
        // Unicode spaces are listed explicitly because Java's \s matches only ASCII whitespace by
        // default.
        val ws = Regex("[\\s\\u0085\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000]+")
        val words = title.split(ws).filter { it.isNotEmpty() }
        // A blank or whitespace-only title gives an empty label with no ellipsis.
        val first = words.firstOrNull() ?: return ""
        val normalised = words.joinToString(" ")
        // A label that fits is returned without an ellipsis.
        if (graphemes(normalised).size <= limit) return normalised
        // Keep a whole-word prefix when the first word fits; never invent words.
        val kept = mutableListOf<String>()
        for (word in words) {
            // The +1 reserves room for the ellipsis. At 14, "Plaza Mayor de Madrid" keeps "Plaza
            // Mayor" (11), since adding "de" makes 14 + 1 = 15.
            if (graphemes((kept + word).joinToString(" ")).size + 1 > limit) break
            kept.add(word)
        }
        var trimmed = graphemes(kept.joinToString(" ")).toMutableList()
        // Trailing punctuation goes before the ellipsis, so "Café," ends as "Café…".
        while (trimmed.isNotEmpty() && dropsAtCut(trimmed.last())) trimmed.removeAt(trimmed.size - 1)
        // Otherwise cut the first word itself.
        if (trimmed.isEmpty()) trimmed = graphemes(first).take(limit - 1).toMutableList()
        return trimmed.joinToString("") + ELLIPSIS
    }

    /**
     * Whether labels show for the given number of single markers on screen.
     * @threading Pure.
     */
    fun showsLabels(singleMarkersOnScreen: Int): Boolean =
        singleMarkersOnScreen <= MAX_LABELLED

    /** Maximum single markers to label at once. */
    const val MAX_LABELLED = 12
}
