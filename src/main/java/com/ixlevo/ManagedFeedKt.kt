@file:JvmName("ManagedFeedKt")

package com.ixlevo

import java.time.ZoneId

/** Fresno's civil time zone. */
val fresnoZone: ZoneId = ZoneId.of("America/Los_Angeles")

/**
 * Kotlin's isBlank counts empty and whitespace-only strings as blank.
 */
fun String.isBlankSwift(): Boolean = isBlank()
