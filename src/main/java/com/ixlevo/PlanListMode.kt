/*
 * Declares five mode constants that carry no fields or behavior of their own.
 */
package com.ixlevo

enum class PlanListMode { RELATIVE_RAIL, PLAN_TONIGHT, PLAN_CLOCK_RAIL, LANES, CLOCK_RAIL }
