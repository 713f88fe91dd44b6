package com.ixlevo

// The system's side of the exchange: what it answered, if anything.
enum class NearMePermission { PRECISE, APPROXIMATE_ONLY, NONE }
