/*
 * Pairs a mute action with an event id and an optional day, which a hide needs in order to be
 * created.
 */
package com.ixlevo

data class MuteRequest(val action: MuteAction, val eventId: String, val day: String?)
