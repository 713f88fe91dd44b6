/*
 * An IOException that keeps the HTTP status code, with a message such as "HTTP 404".
 */
package com.ixlevo

import java.io.IOException

class MarketHttpException(val status: Int) : IOException("HTTP $status")
