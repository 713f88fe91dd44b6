package com.ixlevo

/**
 * The two silhouettes a glass rim can take: a stadium capsule or a rounded tile.
 */
enum class FgGlassRim { Capsule, Tile }
