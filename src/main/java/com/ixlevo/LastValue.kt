package com.ixlevo

/** Holds the last value that was set. */
internal class LastValue<T> {
    /**
     * Null both before any set and after setting null, which cannot be told apart.
     */
    public var value: T? = null
}
