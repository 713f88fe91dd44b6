/*
 * Stores one byte blob through Android's AtomicFile, so each write replaces the whole content or
 * leaves the previous content in place.
 */
package com.ixlevo

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class AtomicStore(file: File) : ByteStore {
    private val atomic = AtomicFile(file)
    @Throws(IOException::class)
    override fun read(): ByteArray? =
        try { atomic.readFully() } catch (_: FileNotFoundException) { null }
    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        val stream = atomic.startWrite()
        try { stream.write(bytes); atomic.finishWrite(stream) }
        catch (error: Exception) { atomic.failWrite(stream); throw error }
    }
    override fun delete() { atomic.delete() }
}
