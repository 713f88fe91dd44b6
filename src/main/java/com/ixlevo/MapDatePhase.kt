/*
 * Enumerates four date phases for the map: today, future, past, unknown.
 */
package com.ixlevo

enum class MapDatePhase { TODAY, FUTURE, PAST, UNKNOWN }
