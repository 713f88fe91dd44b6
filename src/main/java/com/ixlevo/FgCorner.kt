/*
 * Logical box corners, where start and end follow the layout direction.
 */
package com.ixlevo

enum class FgCorner { TopStart, TopEnd, BottomEnd, BottomStart;
    /**
     * Holds every corner; it is FgContinuousShape's default corner set.
     */
    companion object { val All: Set<FgCorner> = entries.toSet() }
}
