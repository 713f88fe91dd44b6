package com.ixlevo

/**
 * Declared in order FIRST, MIDDLE, LAST, so ordinal comparisons follow that order.
 */
internal enum class BracketPart { FIRST, MIDDLE, LAST }
