package com.ixlevo

/**
 * Settled-state detection for the map. The flags are `@Volatile` because they are
 * written and read from different threads. Panes attached and not yet detached gate
 * the idle predicate.
 */
object MapIdle {
    /**
     * While this is 0, isIdle is true whatever the other flags say.
     */
    @Volatile private var panes = 0
    @Volatile internal var covered = false
    @Volatile internal var styleFailed = false
    @Volatile internal var positioned = false
    @Volatile internal var moving = false
    @Volatile internal var renderedFully = false
    @Volatile internal var tilesIdle = false

    /** Last camera-applied counter. */
    @Volatile internal var idleGeneration = 0

    /**
     * The camera generation the placement flags were witnessed for (-1 = none).
     */
    @Volatile internal var placementGeneration = -1

    internal fun attach() {
        // A newly attached pane starts unsettled. Every flag is cleared and -1 marks no placement
        // seen yet.
        panes++
        covered = false
        styleFailed = false
        positioned = false
        moving = false
        renderedFully = false
        tilesIdle = false
        placementGeneration = -1
    }

    internal fun detach() {
        // Clamped so extra detach calls never drive the count below zero. Flags are left as they
        // were.
        panes = (panes - 1).coerceAtLeast(0)
    }

    /**
     * True when no pane is alive, a pane is covered or its style failed, or a live
     * pane is positioned, not moving, fully rendered with idle tiles, and placed for
     * the same camera generation ([idleGeneration]).
     */
    fun isIdle(): Boolean =
        panes == 0 || covered || styleFailed ||
            positioned && !moving && renderedFully && tilesIdle &&
            placementGeneration == idleGeneration
}
