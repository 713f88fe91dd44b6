/*
 * Defines fixed string tags for the follows screens, for tests and accessibility. Some are
 * complete tags. The others end in a hyphen and read as stems, which are only whole once the
 * caller appends something to them.
 */
package com.ixlevo

/** The stable accessibility/test tags for the follows surfaces. */
object FollowTags {
    const val HASHTAGS = "you-hashtags"
    const val STATUS = "you-follows-status"
    const val EXTRAS = "you-follows-extras"
    const val FEED = "you-follow-feed"
    const val ORGANIZERS = "you-organizers"
    const val BROWSER = "hashtag-browser"
    const val BROWSER_DONE = "hashtag-browser-done"
    const val NOTICE = "exclusion-notice"
    const val NOTICE_UNDO = "exclusion-undo"
    const val NOTICE_DISMISS = "exclusion-notice-dismiss"
    const val EVENT_CONTROLS = "event-exclusions"
    const val CONFIRM_SHEET = "exclusion-confirmation"
    const val CONFIRM = "confirm-exclusion"
    const val RECOVERY = "hidden-muted-page"
    const val RECOVERY_DONE = "hidden-muted-done"
    const val RECOVERY_RANGE = "hidden-range"
    const val EVENT_MUTE_ORGANIZER = "event-mute-organizer"

    /**
     * The tags from here down all end in a hyphen. Changing one changes the tag of every item
     * built from it.
     */
    const val ROW_PREFIX = "you-row-"
    const val FOLLOWING_PREFIX = "you-following-"
    const val PAUSED_ORGANIZER = "you-paused-organizer-"
    const val PAUSED_VENUE = "you-paused-venue-"
    const val HASHTAG_PREFIX = "you-hashtag-"
    const val BROWSE = "you-browse-hashtags"
    const val BROWSER_ROW = "hashtag-browser-"
    const val SHOW_AGAIN = "show-again-"
    const val SAVED_RECOVERY = "saved-recovery-"

    const val UNMUTE = "unmute-"
}
