/*
 * Immutable value pairing a string key with a float anchor, compared by both fields.
 */
package com.ixlevo

data class PlanOpeningTarget(val key: String, val anchor: Float)
