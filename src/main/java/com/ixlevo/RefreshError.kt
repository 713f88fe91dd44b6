/*
 * Lists four refresh failure categories, and declaration order sets their ordinal values.
 */
package com.ixlevo

enum class RefreshError {
    CONNECTION,
    SERVER,
    INVALID,
    NEEDS_UPDATE,
}
