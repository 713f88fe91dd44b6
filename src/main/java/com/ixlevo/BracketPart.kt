/*
 * Marks a position within a bracket: first, middle or last.
 */
package com.ixlevo

enum class BracketPart { FIRST, MIDDLE, LAST }
