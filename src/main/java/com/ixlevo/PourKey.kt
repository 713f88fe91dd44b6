package com.ixlevo

/**
 * Data equality includes widthPx and heightPx, so two sizes of the same art are separate cache
 * keys.
 */
data class PourKey(
  val id: String,
  val category: Category,
  val widthPx: Int,
  val heightPx: Int,
  val density: Float,
  val dark: Boolean,
  val grayed: Boolean,
  val nextLine: Boolean,
) {
  /**
   * Same picture, whatever the size asked for: equal on everything the art is drawn from except
   * the rectangle.
   */
  fun sameArt(other: PourKey): Boolean =
    id == other.id &&
      category == other.category &&
      density == other.density &&
      dark == other.dark &&
      grayed == other.grayed &&
      nextLine == other.nextLine
}
