/*
 * Abstracts a get call by url and key that returns an HttpResponse or throws IOException.
 */
package com.ixlevo

import java.io.IOException

interface Transport { @Throws(IOException::class) fun get(url: String, key: String): HttpResponse }
