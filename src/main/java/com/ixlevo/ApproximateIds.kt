/*
 * Gets the set of ids that ApproximateLocations.ids finds in a feed's accepted JSON, suspending
 * while it runs.
 */
package com.ixlevo

private suspend fun approximateIds(feed: ManagedFeed): Set<String> = ApproximateLocations.ids(feed.acceptedJson)
