/*
 * Declares two mode constants, PLAN_TONIGHT and LANES, with no fields or behavior.
 */
package com.ixlevo

enum class PlanLanesMode { PLAN_TONIGHT, LANES }
