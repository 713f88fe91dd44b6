/*
 * Wraps an AuthFailure and uses the constant's name as the exception message.
 */
package com.ixlevo

class AuthException(val failure: AuthFailure) : Exception(failure.name)
