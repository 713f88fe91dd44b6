/*
 * Declares four timeline phases in a fixed declaration order.
 */
package com.ixlevo

enum class MapTimelinePhase { EARLIER, RECENT, UPCOMING, UNCONFIRMED }
