/*
 * Captures target, revision and scope so permits can later reject it.
 */
package com.ixlevo

data class EventMapSelectionRequest(
    val targetID: String,
    val revision: Int,
    val scope: String?,
)
