/*
 * Checks the planning helpers. lanesPlan places timed slots into lanes and folds long empty
 * stretches into gaps, planItems turns slots into keyed list items, and planListMode picks a list
 * layout. Times are minutes after midnight, so 1080 is 18:00 and 1440 is midnight.
 */
package com.ixlevo

import org.junit.Assert.assertEquals
import org.junit.Test

class PlanRulesTest {
    private fun slot(id: String, start: Int?, end: Int?, order: Int = 0, continuesFrom: String? = null) =
        ListingSlot(id, order, id, start, end, continuesFrom)

    @Test
    fun overlappingEventsShareLanesAndLongEmptyStretchesFoldIntoGaps() {
        val plan = lanesPlan(
            listOf(
                slot("a", 1080, 1140), slot("b", 1110, null), slot("c", 1140, 1200),
                slot("late", 1380, 1440), slot("carried", null, null, continuesFrom = "2026-12-17"), slot("allday", null, null),
            ),
        )
        // b starts inside a, so it takes a second lane; c starts when a ends and reuses lane 0.
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 0, "late" to 0), plan.bars.map { it.id to it.lane })
        // a, b and c form one overlapping cluster, so each gets a count of 2 lanes, while late
        // overlaps nothing and gets 1.
        assertEquals(listOf(2, 2, 2, 1), plan.bars.map { it.laneCount })
        // 20:00 to 23:00 is three empty hours: a gap. b has no end and may grow to its segment's end.
        assertEquals(
            listOf(AxisSegment.Hours(1080, 1200), AxisSegment.Gap(1200, 1380), AxisSegment.Hours(1380, 1440)),
            plan.segments,
        )
        // b has a null end, so its limit is 1200, the end of the Hours segment it starts in.
        assertEquals(1200, plan.bars.single { it.id == "b" }.growLimit)
        // Slots with no times never become bars: one with continuesFrom goes to continuing, and
        // one without it goes to allDay.
        assertEquals(listOf("carried"), plan.continuing.map { it.id })
        assertEquals(listOf("allday"), plan.allDay.map { it.id })
    }

    @Test
    fun lanesPastTheCapOverflowAndTonightPlacesTheNowLineBeforeTheNextBar() {
        // Five slots all run from 20:00 to 22:00, and one more starts at 22:00 as the first to
        // end.
        val slots = (0 until 5).map { slot("e$it", 1200, 1320, order = it) } + slot("later", 1320, 1380)
        val content = planItems(slots, PlanLanesMode.PLAN_TONIGHT, "Friday", 1250, false, emptySet(), spanish = false)
        // Only e4, the fifth overlapping slot, is hidden in the single overflow group.
        assertEquals(listOf("e4"), content.plan.overflow.single().hidden.map { it.id })
        val keys = content.items.map { it.key }
        // Now is 1250 (20:50), after the e slots start and before later at 1320, so the now-line
        // key sits directly before later.
        assertEquals(keys.indexOf("later") - 1, keys.indexOf("now-line"))
        // The overflow marker is keyed by its start minute, 1200, and comes just before the first
        // bar of that group.
        assertEquals("lanes-more-1200", keys[keys.indexOf("e0") - 1])
        assertEquals("footer", keys.last())

        assertEquals(PlanListMode.RELATIVE_RAIL, planListMode(0, planning = false, accessibilityText = false))
        assertEquals(PlanListMode.PLAN_CLOCK_RAIL, planListMode(0, planning = true, accessibilityText = true))
        // Only the first argument of 1, with planning on and no large text, gives LANES here; 0
        // and 2 give the rail modes.
        assertEquals(PlanListMode.LANES, planListMode(1, planning = true, accessibilityText = false))
        assertEquals(PlanListMode.CLOCK_RAIL, planListMode(2, planning = false, accessibilityText = false))
    }
}
