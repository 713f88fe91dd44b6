/*
 * Checks MarketRules period windows, listing inclusion and MarketShopHours availability. Every
 * instant is built from a local wall-clock time through fresnoZone, so each expected boundary is a
 * local midnight. It runs as plain JUnit with no Android runner.
 */
package com.ixlevo

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MarketRulesTest {
    private fun fresno(text: String) = LocalDateTime.parse(text).atZone(fresnoZone).toInstant()

    @Test
    fun periodWindowsRunOnFresnoDays() {
        // Wednesday evening in Fresno is already Thursday in UTC.
        val wednesday = fresno("2026-01-07T22:30")
        // From Wednesday 7 January, the weekend runs from Friday 9 January at local midnight to
        // Monday 12 January at local midnight.
        assertEquals(fresno("2026-01-09T00:00") to fresno("2026-01-12T00:00"), MarketRules.window(wednesday, MarketPeriod.WEEKEND))
        // WEEK starts at today's local midnight, not at the current instant, and ends at the same
        // Monday midnight as the weekend.
        assertEquals(fresno("2026-01-07T00:00") to fresno("2026-01-12T00:00"), MarketRules.window(wednesday, MarketPeriod.WEEK))
        // On Sunday the weekend under way counts; on Monday next week starts seven days later.
        assertEquals(fresno("2026-01-09T00:00"), MarketRules.window(fresno("2026-01-11T10:00"), MarketPeriod.WEEKEND)!!.first)
        // From Monday 5 January, NEXT_WEEK runs from 12 January to 19 January, one Monday midnight
        // to the next.
        assertEquals(fresno("2026-01-12T00:00") to fresno("2026-01-19T00:00"), MarketRules.window(fresno("2026-01-05T10:00"), MarketPeriod.NEXT_WEEK))
        // ANYTIME has no window at all, so null is returned.
        assertNull(MarketRules.window(wednesday, MarketPeriod.ANYTIME))
    }

    @Test
    fun listingsShowWhenTheyOverlapThePeriodAndNeverOnceEnded() {
        val now = fresno("2026-01-07T12:00")
        val sale = MarketListing(id = "sale", category = MarketCategory.YARD_SALES, title = "Sale", summary = "", details = "",
            startsAt = fresno("2026-01-10T07:00"), endsAt = fresno("2026-01-10T12:00"))
        // The Saturday 10 January sale overlaps the weekend window but not tomorrow, which is
        // Thursday 8 January.
        assertTrue(MarketRules.includes(sale, now, MarketPeriod.WEEKEND))
        assertFalse(MarketRules.includes(sale, now, MarketPeriod.TOMORROW))
        // Without dates a listing is open-ended on both sides.
        val vendor = MarketListing(id = "vendor", category = MarketCategory.VENDORS, title = "Vendor", summary = "", details = "")
        assertTrue(MarketRules.includes(vendor, now, MarketPeriod.TOMORROW))
        assertFalse(MarketRules.includes(sale, fresno("2026-01-10T12:00"), MarketPeriod.ANYTIME, savedOnly = true))
    }

    @Test
    fun openNowFollowsWeeklyOvernightAndSpecialHours() {
        // Sunday unknown, Monday closed, Tuesday 4 PM to 1 AM, Wednesday 10 to 6; Wednesday the 14th closed.
        val hours = MarketShopHours(
            weekly = listOf(null, emptyList(), listOf(MarketShopPeriod("16:00", "1:00", true)), listOf(MarketShopPeriod("10:00", "18:00", false))),
            special = mapOf("2026-01-14" to emptyList()),
        )
        assertEquals(MarketShopAvailability.OPEN, hours.availability(fresno("2026-01-06T17:00")))
        // At 00:30 on Wednesday the shop is still inside Tuesday's hours and half an hour before
        // the 1:00 close, so the result is CLOSING_SOON.
        assertEquals(MarketShopAvailability.CLOSING_SOON, hours.availability(fresno("2026-01-07T00:30")))
        // At 9:40 the shop is 20 minutes before Wednesday's 10:00 opening, so the result is
        // OPENING_SOON.
        assertEquals(MarketShopAvailability.OPENING_SOON, hours.availability(fresno("2026-01-07T09:40")))
        assertEquals(MarketShopAvailability.CLOSED, hours.availability(fresno("2026-01-05T12:00")))
        // Sunday 11 January uses the null Sunday entry, so the result is UNKNOWN.
        assertEquals(MarketShopAvailability.UNKNOWN, hours.availability(fresno("2026-01-11T12:00")))
        // The special day closes the shop and cuts Tuesday's overnight hours at midnight.
        assertEquals(MarketShopAvailability.CLOSED, hours.availability(fresno("2026-01-14T12:00")))
        assertEquals(MarketShopAvailability.CLOSED, hours.availability(fresno("2026-01-14T00:30")))
    }
}
