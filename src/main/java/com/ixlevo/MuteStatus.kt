/*
 * Defines the three states a hide or mute target can be in.
 */
package com.ixlevo

enum class MuteStatus { AVAILABLE, HIDDEN, MUTED }
