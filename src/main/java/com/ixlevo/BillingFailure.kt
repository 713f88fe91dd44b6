/*
 * Lists billing failure causes and maps each one to a user-facing message in Spanish or English.
 */
package com.ixlevo

enum class BillingFailure {
  NOT_CONFIGURED, CANCELLED, UNAVAILABLE, VERIFICATION_FAILED, RESTORE_FAILED;

  fun text(spanish: Boolean) = when (this) {
    NOT_CONFIGURED -> if (spanish) "Las compras no están configuradas para esta versión." else "Purchases are not configured for this build."
    CANCELLED -> if (spanish) "Se canceló la compra." else "Purchase was cancelled."
    RESTORE_FAILED -> if (spanish) "No se pudieron restaurar las compras. Inténtalo otra vez." else "Purchases couldn't be restored. Try again."
    else -> if (spanish) "No se pudo verificar la compra. Inténtalo otra vez." else "The purchase couldn't be verified. Try again."
  }
}
