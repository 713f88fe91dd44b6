/*
 * Picks a gesture's start offset, bounds proposed offsets, chooses a snap candidate, and decides
 * re-anchoring, finger motion and the day shown after scrolling; no state is kept, so call order
 * does not matter.
 */
package com.ixlevo

import kotlin.math.abs
import kotlin.math.max

/**
 * Pure rules behind the day strip's finger snapping, each callable and checkable on its own.
 */
internal object DayStripSnapRules {
    /**
     * Uses the recorded start when there is one, otherwise the committed rest shifted by
     * calibration.
     */
    fun gestureStart(
        recorded: Float?,
        committedRest: Float,
        calibration: Float,
    ): Float = recorded ?: committedRest + calibration

    fun capped(
        proposed: Float,
        start: Float,
        current: Float?,
        viewport: Float,
    ): Float {
        if (viewport <= 0f) return proposed
        // The radius is at least one viewport but grows to how far current already lies from
        // start; e.g. viewport 300, start 0, current 450 allows -450..450.
        val radius = max(viewport, abs((current ?: start) - start))
        return proposed.coerceIn(start - radius, start + radius)
    }

    /**
     * The candidate closest to [offset]; when the two closest lie within 8 of each other, the one
     * nearer to [start] wins.
     */
    fun nearest(
        offset: Float,
        candidates: List<Pair<Int, Float>>,
        start: Float,
    ): Pair<Int, Float>? {
        var first: Pair<Int, Float>? = null
        var second: Pair<Int, Float>? = null
        for (candidate in candidates) {
            if (first == null || abs(candidate.second - offset) < abs(first.second - offset)) {
                second = first
                first = candidate
            } else if (second == null || abs(candidate.second - offset) < abs(second.second - offset)) {
                second = candidate
            }
        }
        // The start-distance tiebreak runs only when the two closest lie within 8; with one
        // candidate it returns at once, and an empty list gives null.
        val contested = first?.takeIf { second != null && abs(second.second - it.second) < 8f }
            ?: return first
        val challenger = second ?: return first
        return challenger.takeIf {
            abs(it.second - start) < abs(contested.second - start)
        } ?: contested
    }

    fun needsReanchor(
        measured: Float?,
        anchor: Float,
    ): Boolean = measured == null || abs(measured - anchor) > 0.5f

    fun fingerMoves(
        scrolling: Boolean,
        target: Int?,
        start: Float?,
        now: Float?,
    ): Boolean = scrolling && (
        target != null ||
            (start != null && now != null && abs(now - start) > 0.5f)
        )

    fun dayAfterScroll(
        rest: Int,
        drawnFor: Int,
        selection: Int?,
    ): Int = if (selection != null && selection != drawnFor && rest == drawnFor) {
        selection
    } else {
        rest
    }
}
