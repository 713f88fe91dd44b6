package com.ixlevo

/**
 * The three dot shapes: filled, open, or quiet.
 */
enum class Dot {
    FILLED,
    OPEN,
    QUIET,
}
