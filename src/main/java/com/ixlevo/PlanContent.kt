/*
 * Bundles the plan items, the axis segments and the lanes plan.
 */
package com.ixlevo

data class PlanContent(
    val items: List<PlanItem>,
    val segments: List<AxisSegment>,
    val plan: LanesPlan,
)
