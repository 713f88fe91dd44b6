/*
 * Records which of two kinds a browser flow was started for; consume passes it back unchanged.
 */
package com.ixlevo

enum class AuthBrowserPurpose { SIGN_IN, DELETE_REAUTH }
