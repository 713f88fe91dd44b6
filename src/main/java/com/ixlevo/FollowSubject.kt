package com.ixlevo

/**
 * The subject of a follow or an exclusion: an organizer or a venue.
 */
sealed class FollowSubject {
    data class Organizer(val profile: String) : FollowSubject()
    /**
     * Venue carries no data, so every Venue subject is equal to every other.
     */
    data object Venue : FollowSubject()
}
