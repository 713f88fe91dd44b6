package com.ixlevo

/** Process-lifetime holder of the opening key already handled. */
object PlanOpeningMemo {
  /**
   * Volatile makes each write visible to all threads; null until a key is recorded.
   */
  @Volatile var handled: String? = null
}
