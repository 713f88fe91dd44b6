package com.ixlevo

internal enum class FgStroke { Inside, Centered, InsideHalf }
