package com.ixlevo

// A feed that is broken is kept apart from a feed that needs a newer build,
// so the two stay distinguishable.
sealed class FeedException(message: String) : Exception(message) {
    // A feed that is broken or malformed.
    class Invalid(message: String) : FeedException(message)
    // A feed this build doesn't understand yet.
    class NeedsUpdate(message: String) : FeedException(message)
}
