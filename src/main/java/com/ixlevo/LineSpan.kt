package com.ixlevo

/** Which part of the shared centre line a bar paints for its row. */
enum class LineSpan { NONE, FULL, FROM_DOT, TO_DOT }
