package com.ixlevo

// Classification of a saved entry against the current feed.
enum class SavedStatus { available, unavailable, hidden, muted }
