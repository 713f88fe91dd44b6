/*
 * Declares six named modes as a plain enum, with no data or behaviour attached.
 */
package com.ixlevo

public enum class ListMode { TODAY_RAIL, CLOCK_RAIL, LEDGER, DATED, EMPTY, NOTHING }
