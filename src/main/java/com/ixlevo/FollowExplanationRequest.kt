package com.ixlevo

/**
 * A request to show the Extras explanation sheet for an event, its optional day and the
 * kind of follow that was tapped.
 */
internal data class FollowExplanationRequest(
    val event: Event,
    val day: String?,
    val subject: FollowSubject,
)
