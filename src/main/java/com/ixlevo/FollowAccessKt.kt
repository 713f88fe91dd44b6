@file:JvmName("FollowAccessKt")

package com.ixlevo

/** Organizer actions can always be created; other actions need hide-and-mute access. */
fun FollowAccessSnapshot.canCreate(action: MuteAction): Boolean =
    action == MuteAction.ORGANIZER || canHideAndMuteVenues
