/*
 * Tracks scroll commands for one selection request until the target row is confirmed visible.
 * update starts over whenever the request changes. It waits while geometry is missing or empty,
 * completes once the row fits the viewport above the sheet, and otherwise allows one scroll plus
 * an optional correction. recordNativeSeek counts a seek already performed as that first scroll.
 */
package com.ixlevo

class EventMapScrollProgress {
    var commandCount = 0
        private set

    var confirmed = false
        private set

    private var request: EventMapSelectionRequest? = null
    private var issuedGeneration: Int? = null

    /**
     * A later update with this same request issues no first scroll of its own.
     */
    fun recordNativeSeek(next: EventMapSelectionRequest, generation: Int = 0) {
        request = next
        issuedGeneration = generation
        commandCount = 1
        confirmed = false
    }

    fun update(
        next: EventMapSelectionRequest,
        row: RectDp?,
        viewport: RectDp,
        sheet: RectDp,
        hasProxy: Boolean,
        generation: Int = 0,
        allowsPeekCorrection: Boolean = false,
        requestedHalf: Boolean = true,
    ): EventMapScrollDecision {
        if (request != next) {
            request = next
            // Null differs from every generation, so the first scroll is allowed.
            issuedGeneration = null
            commandCount = 0
            confirmed = false
        }
        if (confirmed || !requestedHalf || !hasProxy || row == null ||
            row.w <= 0 || row.h <= 0 || viewport.w <= 0 || viewport.h <= 0 ||
            sheet.w <= 0 || sheet.h <= 0
        ) {
            return EventMapScrollDecision.WAIT
        }
        val epsilon = 1.0
        // Edges get 1dp of slack, but the bottom must clear the lower limit. With viewport maxY
        // 800 and sheet y 600, row.maxY must be at most 599.
        if (row.x >= viewport.x - epsilon && row.maxX <= viewport.maxX + epsilon &&
            row.y >= viewport.y - epsilon &&
            row.maxY <= minOf(viewport.maxY, sheet.y) - epsilon
        ) {
            confirmed = true
            return EventMapScrollDecision.COMPLETE
        }
        when (commandCount) {
            0 -> Unit
            // Only allow one peek correction, and only for a new geometry generation.
            1 if allowsPeekCorrection && issuedGeneration != generation -> Unit
            else -> return EventMapScrollDecision.WAIT
        }
        commandCount += 1
        // Storing the generation blocks a second correction at the same geometry.
        issuedGeneration = generation
        return EventMapScrollDecision.SCROLL
    }
}
