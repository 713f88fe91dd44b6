package com.ixlevo

/** A seeded xorshift32 random source. */
class GrainRandom(var state: Int = 1179995220) {

    /** Next value in [0, 1], from the low 16 bits of the new state. */
    fun unit(): Double {
        // A zero state stays zero, so every call would return 0.0.
        var s = state
        s = s xor (s shl 13)
        s = s xor (s ushr 17)
        s = s xor (s shl 5)
        state = s
        // Masking to 16 bits and dividing by 65535 makes both ends reachable: 0xffff gives 1.0.
        return (s and 0xffff) / 65535.0
    }
}
