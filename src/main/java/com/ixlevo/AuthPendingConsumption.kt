package com.ixlevo

object AuthPendingConsumption {

    /** Destroy the handle and verify the durable deletion boundary completed. */
    fun clear(delete: () -> Unit, exists: () -> Boolean) {
        // Token cleanup never suppresses the authoritative deletion result.
        try {
            delete()
        } catch (e: Exception) {
            throw AuthException(AuthFailure.SECURE_STORAGE)
        }
        if (exists()) throw AuthException(AuthFailure.SECURE_STORAGE)
    }

    /** Stage a cleanup obligation above any original capability failure. */
    fun <T> take(read: () -> T, delete: () -> Unit, exists: () -> Boolean): T {
        return try {
            read()
        } finally {
            clear(delete, exists)
        }
    }
}
