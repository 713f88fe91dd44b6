/*
 * Pairs a kind string with its text, and equality compares both.
 */
package com.ixlevo

data class Admission(val kind: String, val text: String)
