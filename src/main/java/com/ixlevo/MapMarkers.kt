/*
 * Turns placed map clusters into sized, positioned marker models. build measures text in dp,
 * creates one MarkerUi per cluster id, and lets MapMarkerLayout.settle choose offsets from those
 * sizes and the hard, soft and showList rectangles. It then attaches anchor coordinates from
 * anchorOf and sorts the markers into reading order. Sizes must exist before settling, so models
 * are built lazily through a per-call cache.
 */
package com.ixlevo

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object MapMarkers {
    /**
     * Tabular figures keep digit widths equal, so countdown rows keep a steady width as digits
     * change.
     */
    private val countdownStyle = FgType.caption11Bold.copy(fontFeatureSettings = "tnum")

    private fun buildSize(
        measurer: TextMeasurer,
        density: Density,
        value: String,
        style: TextStyle,
    ): Pair<Double, Double> {
        val result = measurer.measure(text = value, style = style, softWrap = false, maxLines = 1, density = density)
        // Converts measured pixels to dp; for example, 33 px at density 3.0 gives 11 dp.
        return result.size.width.toDouble() / density.density to
            result.size.height.toDouble() / density.density
    }

    private fun buildRow(
        measurer: TextMeasurer,
        density: Density,
        value: String?,
        style: TextStyle,
    ): Pair<Double, Double>? = value?.let {
        val measured = buildSize(measurer, density, it, style)
        // A null value yields no row, and listOfNotNull then drops it. Otherwise the size is
        // rounded up and padded by 16 horizontally and 11 vertically; for example, 30.2 by 13.1
        // becomes 47 by 25.
        ceil(measured.first) + 16.0 to ceil(measured.second) + 11.0
    }

    fun build(
        placed: List<PlacedCluster>,
        anchorOf: (ScreenPointDp) -> Pair<Double, Double>?,
        mapW: Double,
        mapH: Double,
        hard: List<RectDp>,
        showList: RectDp?,
        measurer: TextMeasurer,
        density: Density,
        spanish: Boolean,
        now: Instant,
        soft: List<RectDp> = emptyList(),
        canonicalNumbers: Map<String, Int> = emptyMap(),
    ): List<MarkerUi> {
        val visible = RectDp(0.0, 0.0, mapW, mapH)
        // Counts only single-event, non-spatial clusters whose point lies inside the map bounds.
        // That count alone decides whether any single marker gets a title label.
        val singleVisibleCount = placed.count {
            !it.cluster.isSpatialCluster && it.cluster.eventCount == 1 &&
                visible.contains(it.point.x, it.point.y)
        }
        val singleLabels = MapLabels.showsLabels(singleVisibleCount)
        val numberFormat = NumberFormat.getIntegerInstance(if (spanish) Locale.forLanguageTag("es-MX") else Locale.US)
        // Measured once per build call and reused for every pill height.
        val plusHeight = ceil(buildSize(measurer, density, "0", FgType.plusPill).second)
        val modelCache = HashMap<String, MarkerUi>()

        // Memoized by cluster id, so the size lambda given to settle and the final copy see the
        // same model. Two clusters with the same id share the first one's model.
        fun buildModel(cluster: MapCluster): MarkerUi {
            modelCache[cluster.id]?.let { return it }
            val events = cluster.events
            val single = !cluster.isSpatialCluster && cluster.eventCount == 1
            val phase = markerPhase(events, now)
            val countdown = MapCountdown.resolve(events, now)
            val label = if (singleLabels && single) MapLabels.derived(events.first().title.text(spanish)) else null
            val countText = numberFormat.format(cluster.eventCount)
            // For example, count text 35.4 dp wide gives ceil 36 plus 54, which is 90. The result
            // is at least 68 but is capped last at mapW minus 16, so on a 60 dp map the cap of 44
            // wins.
            val plusWidth = min(mapW - 16, max(68.0, ceil(buildSize(measurer, density, countText, FgType.plusPill).first) + 54.0))
            val plusHeightValue = max(48.0, plusHeight + 20)
            // Single markers use a square glyph, larger on today's phase; clusters use the pill
            // dimensions.
            val glyphWidth = if (single) (if (phase == MapDatePhase.TODAY) 58.0 else 48.0) else plusWidth
            val glyphHeight = if (single) glyphWidth else plusHeightValue
            // Shows the lowest canonical number among the cluster's events. If none of the events
            // is in the map, there is no number row.
            val integer = events.mapNotNull { canonicalNumbers[it.id] }.minOrNull()
            val rows = listOfNotNull(
                buildRow(measurer, density, integer?.let { "#$it" }, FgType.caption11Bold),
                buildRow(measurer, density, label, FgType.caption11Bold),
                buildRow(measurer, density, countdown?.label(spanish), countdownStyle),
            )
            val size = MapMarkerLayout.markerSize(glyphWidth, glyphHeight, rows)
            // The cached model carries no placement; anchorLat, anchorLon and offset are filled in
            // through copy below. The category lookup requires a first group with at least one
            // category.
            return MarkerUi(
                cluster,
                0.0,
                0.0,
                single,
                cluster.groups.first().categories.first(),
                phase,
                label,
                countdown,
                cluster.accessibilityLabel(spanish) + (countdown?.let { ", ${it.spoken(spanish)}" } ?: ""),
                countText,
                plusWidth,
                plusHeightValue,
                size.first,
                size.second,
                linkedNumber = integer,
            ).also { modelCache[cluster.id] = it }
        }

        // Points that anchorOf cannot resolve are left out before layout, so they take no space.
        val anchored = placed.filter { anchorOf(it.point) != null }
        // The bounds passed are 8 and 8 with mapW minus 16 and mapH minus 40, each floored at 1 so
        // tiny maps never give zero or negative extents.
        val settled = MapMarkerLayout.settle(
            anchored,
            { cluster: MapCluster -> buildModel(cluster).let { model -> model.layoutW to model.layoutH } },
            visible,
            RectDp(8.0, 8.0, max(1.0, mapW - 16), max(1.0, mapH - 40)),
            hard,
            showList,
            soft,
        )
        return settled.mapNotNull { (position, offset) ->
            val anchor = anchorOf(position.point) ?: return@mapNotNull null
            Triple(
                buildModel(position.cluster).copy(
                    anchorLat = anchor.first,
                    anchorLon = anchor.second,
                    offset = offset,
                ),
                position.point.x,
                position.point.y,
            )
        }.sortedWith(
            compareBy(
                { it.third + it.first.offset.y - it.first.layoutH / 2 },
                { it.second + it.first.offset.x - it.first.layoutW / 2 },
                { it.first.id },
            )
        ).map { it.first }
    }
}
