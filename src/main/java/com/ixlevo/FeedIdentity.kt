package com.ixlevo

// Compares by reference identity of the feed object, so it only equates with
// the exact feed object it holds.
internal class FeedIdentity(private val feed: ManagedFeed?) {
    override fun equals(other: Any?): Boolean =
        other is FeedIdentity && feed === other.feed

    /**
     * Pairs with === in equals; all holders of a null feed are equal and hash to 0.
     */
    override fun hashCode(): Int = System.identityHashCode(feed)
}
