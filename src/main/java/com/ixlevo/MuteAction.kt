/*
 * Lists three mute actions the code can select: HIDE, ORGANIZER and VENUE.
 */
package com.ixlevo

enum class MuteAction { HIDE, ORGANIZER, VENUE }
