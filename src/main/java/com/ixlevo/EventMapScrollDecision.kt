/*
 * The outcome of one scroll update: wait, scroll now, or finished.
 */
package com.ixlevo

enum class EventMapScrollDecision {
    WAIT,
    SCROLL,
    COMPLETE,
}
