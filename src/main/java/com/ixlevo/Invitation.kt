/*
 * Supplies rotating English and Spanish invitation phrases and keeps the rotation position under
 * KEY in a ShareCardIntStore.
 */
package com.ixlevo

object Invitation {
    const val KEY = "fulton-message-invitation-index"

    val pairs: List<Pair<String, String>> = listOf(
        "Want to go?" to "¿Quieres ir?",
        "Want to check this out?" to "¿Quieres ver esto?",
        "Interested in this?" to "¿Te interesa?",
        "Want to stop by?" to "¿Quieres pasar?",
        "Up for this?" to "¿Te animas?",
        "Worth checking out?" to "¿Le echamos un vistazo?",
        "Have you seen this?" to "¿Ya viste esto?",
        "This looks good." to "Se ve bien.",
        "Check this out." to "Mira esto.",
        "Want to head over?" to "¿Vamos?"
    )

    /**
     * floorMod wraps any index into range, including a negative one.
     */
    fun text(index: Int, spanish: Boolean): String {
        val pair = pairs[Math.floorMod(index, pairs.size)]
        return if (spanish) pair.second else pair.first
    }

    /**
     * Returns the stored index wrapped into range and saves the next one. With ten pairs, a stored
     * 9 returns 9 and saves 0, and a stored -1 also returns 9.
     */
    fun nextIndex(store: ShareCardIntStore): Int {
        val index = Math.floorMod(store.getInt(KEY), pairs.size)
        store.putInt(KEY, (index + 1) % pairs.size)
        return index
    }
}
