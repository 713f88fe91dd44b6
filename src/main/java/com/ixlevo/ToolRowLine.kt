package com.ixlevo

/**
 * One row of status text in the tool strip.
 *
 * [off] is which live chip, if any, ends the row. It is kept separate from
 * the words so each caller can attach the right action.
 */
internal data class ToolRowLine(
    val names: List<String>,
    val offWords: String?,
    val off: ToolRowOff?,
) {
    /**
     * Off-words always come after the names, so text and spoken list the same parts in the same
     * order. A null adds nothing.
     */
    private val parts: List<String>
        get() = if (offWords != null) names + offWords else names

    /** The visible line: names plus the off-words, all one separator apart. */
    val text: String
        get() = parts.joinToString(" · ")

    /** What a screen reader speaks: the same parts, joined by commas. */
    val spoken: String
        get() = parts.joinToString(", ")
}
