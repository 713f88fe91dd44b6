/*
 * Immutable value pairing an integer epoch with an animated flag, compared by both fields.
 */
package com.ixlevo

data class PlanOpening(val epoch: Int, val animated: Boolean)
