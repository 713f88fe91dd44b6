package com.ixlevo

/**
 * One map projection, tagged with the feed and exact scope that produced it.
 * Rows are only returned while both still match the current feed and scope.
 */
internal class MapRowsSnapshot(
    private val feed: ManagedFeed,
    private val scope: MapRowsScope,
    private val rows: List<Pair<String, Event>>,
) {
    fun currentRows(currentFeed: ManagedFeed, currentScope: MapRowsScope): List<Pair<String, Event>>? {
        // Feed must be the same instance and scope merely equal; otherwise null marks the rows as
        // stale.
        return rows.takeIf { feed === currentFeed && scope == currentScope }
    }
}
