package com.ixlevo

/** The tint laid over a LaceCard's panel. */
enum class LaceCardWash { Cool }
