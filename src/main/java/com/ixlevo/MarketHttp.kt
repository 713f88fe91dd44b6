/*
 * A single-method interface returning raw response bytes for a URL, an optional key and an
 * optional body.
 */
package com.ixlevo

import java.io.IOException

fun interface MarketHttp {
    @Throws(IOException::class)
    fun request(url: String, key: String?, body: String?): ByteArray
}
