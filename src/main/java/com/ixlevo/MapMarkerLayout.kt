package com.ixlevo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

object MapMarkerLayout {
    const val CLEAR_DP = 2.0

    fun markerSize(baseW: Double, baseH: Double, rows: List<Pair<Double, Double>>): Pair<Double, Double> {
        // Width is the wider of the base and the widest row; height stacks every row under the
        // base. For example, base 40×20 with rows (60, 10) and (30, 12) gives 60×42. With no rows
        // the result is the base size.
        return (maxOf(baseW, rows.maxOfOrNull { it.first } ?: 0.0)) to (baseH + rows.sumOf { it.second })
    }

    /** Offsets for markers placed around fixed frames, without clearance checks. */
    fun offsets(
        markers: List<ScreenMarker>,
        viewport: RectDp,
        fixed: List<RectDp> = emptyList(),
        hard: List<RectDp> = emptyList(),
    ): Map<String, ScreenPointDp> = layout(markers, viewport, fixed, hard, emptyList(), emptyMap(), clear = false).offsets

    /**
     * Place markers around hard and soft obstacles and already pinned frames. A marker that
     * cannot keep clear of earlier frames is reported in `blocked` with the frame it overlaps most.
     */
    fun place(
        markers: List<ScreenMarker>,
        viewport: RectDp,
        hard: List<RectDp> = emptyList(),
        soft: List<RectDp> = emptyList(),
        pinned: Map<String, RectDp> = emptyMap(),
    ): MarkerPlacement = layout(markers, viewport, emptyList(), hard, soft, pinned, clear = true)

    /**
     * Places the clusters and, while a marker is blocked by another, merges the two clusters and
     * places again. Returns each remaining cluster with its marker offset.
     */
    fun settle(
        placed: List<PlacedCluster>,
        size: (MapCluster) -> Pair<Double, Double>,
        screen: RectDp,
        viewport: RectDp,
        hard: List<RectDp>,
        conditional: RectDp? = null,
        soft: List<RectDp> = emptyList(),
    ): List<Pair<PlacedCluster, ScreenPointDp>> {
        var current = placed
        while (true) {
            val markers = current.map { p ->
                val s = size(p.cluster)
                ScreenMarker(p.cluster.id, p.point, s.first, s.second)
            }

            // Markers anchored off screen are pinned at the part of their frame that is still visible.
            val visible = markers.filter { screen.contains(it.anchor.x, it.anchor.y) }
            val surviving = markers
                .filter { !screen.contains(it.anchor.x, it.anchor.y) }
                .mapNotNull { m ->
                    RectDp(m.anchor.x - m.w / 2, m.anchor.y - m.h / 2, m.w, m.h).intersect(screen)?.let { m.id to it }
                }
                .toMap()
            val tallest = visible.maxOfOrNull { it.h } ?: 0.0
            // The conditional frame is only an obstacle while the tallest visible marker still fits below it.
            val clear = conditional?.takeIf { screen.h - 32 - (it.maxY + 4) >= tallest }

            val placement = place(visible, viewport, hard + listOfNotNull(clear), soft, surviving)

            // Stops once nothing is blocked. Clusters with no offset (pinned off-screen or outside
            // the reachable area) get a zero offset.
            val conflict = placement.blocked.entries.firstOrNull() ?: return current.map {
                it to (placement.offsets[it.cluster.id] ?: ScreenPointDp(0.0, 0.0))
            }
            val a = current.first { it.cluster.id == conflict.value }
            val b = current.first { it.cluster.id == conflict.key }
            // The merged cluster keeps the on-screen point if only one is on screen, otherwise the
            // point of the cluster with more events.
            val aVisible = screen.contains(a.point.x, a.point.y)
            val bVisible = screen.contains(b.point.x, b.point.y)
            val kept = when {
                aVisible != bVisible -> if (aVisible) a.point else b.point
                b.cluster.eventCount > a.cluster.eventCount -> b.point
                else -> a.point
            }
            // Identity comparison removes exactly these two entries. Each merge lowers the cluster
            // count by one.
            current = current.filter { it !== a && it !== b } +
                PlacedCluster(
                    MapCluster((a.cluster.groups + b.cluster.groups).sortedBy { it.id.stableKey }),
                    kept,
                )
        }
    }

    // Places markers largest first. Each marker tries its centred frame and 16 directions on 12
    // rings 24 dp apart and keeps the lowest score. With `clear`, a frame touching an earlier one
    // is swapped for the best candidate that clears all frames without more hard overlap; failing
    // that, the marker is reported as blocked by the frame it overlaps most.
    private fun layout(
        markers: List<ScreenMarker>,
        viewport: RectDp,
        fixed: List<RectDp>,
        hard: List<RectDp>,
        soft: List<RectDp>,
        pinned: Map<String, RectDp>,
        clear: Boolean,
    ): MarkerPlacement {
        fun overlap(frame: RectDp, obstacles: List<RectDp>): Double {
            // Scoring uses a 4 dp margin, wider than the 2 dp clearance check, so near misses
            // still cost score.
            val grown = frame.inset(-4.0, -4.0)
            return obstacles.sumOf { grown.intersectionArea(it) }
        }
        // Fixed and pinned frames count as soft frame overlap from the start. Hard obstacles are
        // scored separately.
        val frames = (fixed + pinned.values).toMutableList()
        val placed = linkedMapOf<String, RectDp>()
        val offsets = linkedMapOf<String, ScreenPointDp>()
        val frameByID = linkedMapOf<String, RectDp>()
        val blocked = linkedMapOf<String, String>()
        // Pinned frames are taken in key order and are always kept, even when blocked. Each is
        // checked only against pinned frames taken before it.
        for (marker in pinned.entries.sortedBy { it.key }) {
            val frame = marker.value
            val clearFrame = frame.inset(-CLEAR_DP, -CLEAR_DP)
            if (clear) {
                // The pinned frame is blocked by the placed frame it overlaps most; ties go to the smaller id.
                val hit = placed.entries
                    .filter { clearFrame.intersectionArea(it.value) > 0.0 }
                    .maxWithOrNull(
                        compareBy<Map.Entry<String, RectDp>> { clearFrame.intersectionArea(it.value) }.thenByDescending { it.key },
                    )
                if (hit != null) blocked[marker.key] = hit.key
            }
            placed[marker.key] = frame
        }
        // Markers anchored outside the slightly grown viewport are skipped.
        val reachable = viewport.inset(-8.0, -32.0)

        // Clamps the frame inside the viewport. With viewport x 0..300, w 100 and x 290, left is
        // min(200, 240) = 200. A marker wider than the viewport starts at its left edge.
        fun frameAt(marker: ScreenMarker, x: Double, y: Double) = RectDp(
            max(viewport.x, minOf(viewport.maxX - marker.w, x - marker.w / 2)),
            max(viewport.y, minOf(viewport.maxY - marker.h, y - marker.h / 2)),
            marker.w, marker.h,
        )

        // Hard overlap weighs far more than overlap with frames and soft obstacles; distance to the anchor comes last.
        fun score(x: Double, y: Double, frame: RectDp): Double =
            (overlap(frame, frames) + overlap(frame, soft)) * 1_000 + overlap(frame, hard) * 1_000_000 + hypot(frame.midX - x, frame.midY - y)

        fun clears(frame: RectDp): Boolean {
            val grown = frame.inset(-CLEAR_DP, -CLEAR_DP)
            return placed.values.none { grown.intersectionArea(it) > 0.0 }
        }
        // Larger markers choose first, with ties broken by id, so the result does not depend on
        // input order.
        for (marker in markers.sortedWith(compareByDescending<ScreenMarker> { it.w * it.h }.thenBy { it.id })) {
            val x = marker.anchor.x
            val y = marker.anchor.y
            // Skipped markers get no frame and no offset.
            if (!reachable.contains(x, y)) continue
            // Capacity 193 is the centred frame plus 12 rings × 16 directions.
            val candidates = ArrayList<RectDp>(193)
            candidates.add(frameAt(marker, x, y))
            for (ring in 1 until 13) {
                for (step in 0 until 16) {
                    val angle = step * PI / 8
                    // Directions are 22.5° apart, and the outer ring is 288 dp from the anchor.
                    candidates.add(frameAt(marker, x + cos(angle) * ring * 24, y + sin(angle) * ring * 24))
                }
            }
            var best = candidates[0]
            // Strict less-than keeps the earlier candidate on ties, so the centred frame and then
            // inner rings win.
            var bestScore = score(x, y, best)
            for (index in 1 until candidates.size) {
                val candidateScore = score(x, y, candidates[index])
                if (candidateScore < bestScore) {
                    best = candidates[index]
                    bestScore = candidateScore
                }
            }
            val chosen: RectDp
            if (clear && !clears(best)) {
                // Best candidate that clears every placed frame without adding hard overlap.
                val hardLimit = overlap(best, hard)
                var fallback: RectDp? = null
                var fallbackScore = Double.POSITIVE_INFINITY
                for (candidate in candidates) {
                    // The 1e-9 tolerance lets candidates with equal hard overlap pass despite
                    // rounding.
                    if (clears(candidate) && !(overlap(candidate, hard) > hardLimit + 1e-9)) {
                        val candidateScore = score(x, y, candidate)
                        if (candidateScore < fallbackScore) {
                            fallback = candidate
                            fallbackScore = candidateScore
                        }
                    }
                }
                if (fallback == null) {
                    // No clear spot: keep the best frame and report the placed frame it overlaps most.
                    val reach = best.inset(-CLEAR_DP, -CLEAR_DP)
                    // Best failed the same 2 dp check, so the top entry overlaps by more than
                    // zero.
                    val hit = placed.entries.maxWithOrNull(
                        compareBy<Map.Entry<String, RectDp>> { reach.intersectionArea(it.value) }.thenByDescending { it.key },
                    )
                    if (hit != null) blocked[marker.id] = hit.key
                    chosen = best
                } else {
                    chosen = fallback
                }
            } else {
                chosen = best
            }
            // Blocked markers still add their frame, so later markers avoid it.
            frames.add(chosen)
            placed[marker.id] = chosen
            frameByID[marker.id] = chosen
            // Offset is frame centre minus anchor. It is zero when the centred frame was kept
            // unclamped.
            offsets[marker.id] = ScreenPointDp(chosen.midX - x, chosen.midY - y)
        }
        return MarkerPlacement(offsets, frameByID, blocked)
    }
}
