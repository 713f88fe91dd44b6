/*
 * Holds an HTTP status code and the raw body bytes.
 */
package com.ixlevo

class HttpResponse(val status: Int, val body: ByteArray)
