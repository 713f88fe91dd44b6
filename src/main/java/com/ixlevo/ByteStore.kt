/*
 * Reads, writes and deletes a single byte array; read may return null.
 */
package com.ixlevo

interface ByteStore {
    fun read(): ByteArray?
    fun write(bytes: ByteArray)
    fun delete()
}
