package com.ixlevo

// Everything that can stand between the user and their list.
enum class NearMeProblem {
    DENIED,
    /**
     * Refused when the prompt said canAskAgain was false.
     */
    DENIED_PERMANENTLY,
    // Located, but not closely enough to measure against.
    APPROXIMATE,
    SERVICES_OFF,
    UNAVAILABLE,
}
