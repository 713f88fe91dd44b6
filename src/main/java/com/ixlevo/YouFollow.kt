package com.ixlevo

/**
 * What the You page needs for follows and mutes, with the actions it can offer.
 */
class YouFollow(
    internal val follows: FollowStore,
    internal val mutes: MuteRules,
    val access: FollowAccessSnapshot,
    val onBrowseHashtags: () -> Unit,
    /** Null when the extras screen is not offered. */
    val onOpenExtras: (() -> Unit)?,
    /** Null when recovery is not offered. */
    val onOpenRecovery: (() -> Unit)?,
)
