package com.ixlevo

/** Mutable holder for the lane frames recorded per child key. */
internal class PlanFrames {
    /**
     * Starts empty and is replaced as a whole map rather than mutated.
     */
    var frames: Map<String, LaneFrame> = emptyMap()
}
