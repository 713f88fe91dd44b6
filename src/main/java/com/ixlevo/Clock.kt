/*
 * Pairs an optional start with an optional end, both nullable strings.
 */
package com.ixlevo

data class Clock(val start: String?, val end: String?)
