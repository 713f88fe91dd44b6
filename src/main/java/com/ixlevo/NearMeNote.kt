/*
 * Holds one note as two texts: the text shown and the text spoken.
 */
package com.ixlevo

data class NearMeNote(val shown: String, val spoken: String)
