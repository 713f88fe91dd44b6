package com.ixlevo

/**
 * How a touch on the strip is progressing or how it ended.
 */
internal enum class StripTouch {
    Up,
    Lost,
    Drag,
    Vertical,
    TodaySwipe,
    Hold,
}
