/*
 * Lists the ways an auth action can fail and maps each one to a short user message, in Spanish or
 * English depending on a single flag.
 */
package com.ixlevo

enum class AuthFailure {
    STALE_ACTION, SECURE_STORAGE, NOT_CONFIGURED, CANCELLED, OFFLINE, EXPIRED, INVALID_RESPONSE,
    DIFFERENT_ACCOUNT, RECENT_SIGN_IN_REQUIRED, REFUSED, UNKNOWN_OUTCOME;

    /**
     * INVALID_RESPONSE and REFUSED have no case of their own, so they fall to else and share the
     * generic message; any constant added without a case also gets that text.
     */
    fun text(spanish: Boolean): String = when (this) {
        STALE_ACTION -> if (spanish) "Tu cuenta cambió. Abre esta acción otra vez." else "Your account changed. Open this action again."
        SECURE_STORAGE -> if (spanish) "No se pudo abrir el almacenamiento seguro. Inicia sesión otra vez." else "Secure storage is unavailable. Sign in again."
        NOT_CONFIGURED -> if (spanish) "El inicio de sesión no está configurado." else "Sign-in is not configured."
        CANCELLED -> if (spanish) "Se canceló el inicio de sesión." else "Sign-in was cancelled."
        OFFLINE -> if (spanish) "No se pudo conectar. Inténtalo otra vez." else "Couldn't connect. Try again."
        EXPIRED -> if (spanish) "Tu sesión venció. Inicia sesión otra vez." else "Your session expired. Sign in again."
        DIFFERENT_ACCOUNT -> if (spanish) "Inicia sesión con la cuenta que quieres eliminar." else "Sign in with the account you want to delete."
        RECENT_SIGN_IN_REQUIRED -> if (spanish) "Confirma otra vez que eres tú." else "Confirm it's you again."
        // This message tells the user to check their account before retrying, because the action
        // may already have taken effect.
        UNKNOWN_OUTCOME -> if (spanish) "No se pudo confirmar el resultado. Comprueba tu cuenta antes de repetir." else "The outcome couldn't be confirmed. Check your account before trying again."
        else -> if (spanish) "No se pudo completar la solicitud." else "The request couldn't be completed."
    }
}
