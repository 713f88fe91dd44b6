/*
 * Defines the three phases a saved entry can be in.
 */
package com.ixlevo

/**
 * Ordinals follow declaration order: upcoming 0, onNow 1, past 2.
 */
enum class SavedPhase { upcoming, onNow, past }
