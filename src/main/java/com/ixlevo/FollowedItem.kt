package com.ixlevo

/** An event plus its day and the plain what-this-matched reason. */
data class FollowedItem(val event: Event, val day: String, val reason: String)
