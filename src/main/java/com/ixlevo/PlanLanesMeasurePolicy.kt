/*
 * Lays out children by passing their slots and intrinsic sizes, in dp, to arrangeLanes, then
 * measuring each child at exactly its returned frame and placing it there. On each measure pass
 * the frames are published into the shared holder, keyed by piece key, before any child is
 * measured. A child with a null frame is skipped: it is not measured, placed or published.
 */
package com.ixlevo

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Geometry is delegated to [arrangeLanes]; this policy measures and places the
 * children at the frames it returns.
 */
internal class PlanLanesMeasurePolicy(
  val segments: List<AxisSegment>,
  val holder: PlanFrames,
  val fraction: (Int) -> Float,
) : MeasurePolicy {

  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    val widthPx = constraints.maxWidth
    val density = this.density
    // Every child must carry a PlanChildData layoutId, or this cast throws.
    val data = measurables.map { it.layoutId as PlanChildData }

    // Pixel measurements are divided by density to get dp; heightAt clamps negative widths to
    // zero, and a missing wanted yields 0.
    val arrangement = arrangeLanes(
      width = widthPx / density,
      slots = data.map { it.slot },
      segments = segments,
      heightAt = { i, w ->
        measurables[i].maxIntrinsicHeight(max((w * density).roundToInt(), 0)) / density
      },
      idealWidth = { i -> measurables[i].maxIntrinsicWidth(Int.MAX_VALUE) / density }, // natural, never wraps
      wanted = { i, h -> data[i].wanted?.invoke(h) ?: 0f },
      listFraction = fraction,
    )

    // Publish the arranged frames by piece key.
    holder.frames = buildMap {
      arrangement.frames.forEachIndexed { i, f -> f?.let { put(data[i].key, it) } }
    }

    val placed = ArrayList<Triple<Placeable, Pair<Int, Int>, Float>>(measurables.size)
    // Layer order is read off the slot kinds.
    for ((i, m) in measurables.withIndex()) {
      val f = arrangement.frames[i] ?: continue
		    // Edges are rounded rather than sizes, so neighbours abut: x=10.3 and w=20.4 at
		    // density 2 span 21 to 61, and a frame starting at 30.7 also starts at 61.
		    val xPx = (f.x * density).roundToInt()
		    val wPx = ((f.x + f.w) * density).roundToInt()
		    val yPx = (f.y * density).roundToInt()
		    val hPx = ((f.y + f.h) * density).roundToInt()
        // Pin sizes to the arranged frame.
      val p = m.measure(
        Constraints.fixed(max(wPx - xPx, 0), max(hPx - yPx, 0))
      )

		    placed.add(
        Triple(
          p,
          xPx to yPx,
          when (data[i].slot) {
              is PlanSlot.LaneStrip -> 2f
              is PlanSlot.LaneList -> 1.5f
              is PlanSlot.NowLine -> 1f
              else -> 0f
          },
        )
      )
    }
    // Height rounds up so no fraction is clipped: 100.2 dp at density 2 gives 201 px.
    val h = ceil(arrangement.height * density).toInt()
    return layout(widthPx, h) {
      placed.forEach { (placeable, position, zIndex) ->
        val (xPix, yPix) = position
        placeable.place(xPix, yPix, zIndex)
      }
    }
  }
}
