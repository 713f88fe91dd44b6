/*
 * Keeps an immutable selection of IDs drawn from an ordered list, with a revision counter and a
 * scope. Every change returns a new copy. synchronize fits the selection to a new ID list, and
 * select and clear replace it. reveal, request and permits pick a target and reject requests that
 * no longer match.
 */
package com.ixlevo

data class EventMapLinkState(
    val active: Boolean = false,
    val orderedIDs: List<String> = emptyList(),
    val selectedIDs: Set<String> = emptySet(),
    val revision: Int = 0,
    val scope: String? = null,
) {
    /**
     * Positions are 1-based, so ["a","b"] gives a→1 and b→2.
     */
    val numbers: Map<String, Int>
        get() = orderedIDs.withIndex().associate { it.value to it.index + 1 }

    val selectedInOrder: List<String>
        get() = orderedIDs.filter { it in selectedIDs }

    /**
     * Turning the state off also clears the selection, which bumps revision only if something was
     * selected.
     */
    fun active(value: Boolean): EventMapLinkState =
        copy(active = value).let { if (value) it else it.clear() }

    fun synchronize(ids: List<String>, nextScope: String?): EventMapLinkState {
        val ordered = ids.distinct()
        // An unchanged list and scope return the same instance, so revision stays put.
        if (ordered == orderedIDs && scope == nextScope) return this
        // A new scope drops every selection, while the same scope keeps only surviving IDs. For
        // example, {a,c} with new IDs [a,b] becomes {a}, and revision rises by one.
        val selected = if (scope == nextScope) selectedIDs.intersect(ordered.toSet()) else emptySet()
        return copy(
            orderedIDs = ordered,
            selectedIDs = selected,
            revision = revision + if (selected != selectedIDs) 1 else 0,
            scope = nextScope,
        )
    }

    /**
     * Revision always rises, even when the resulting set is unchanged, and unknown IDs are
     * dropped.
     */
    fun select(ids: List<String>): EventMapLinkState =
        copy(
            selectedIDs = ids.toSet().intersect(orderedIDs.toSet()),
            revision = revision + 1,
        )

    fun clear(): EventMapLinkState =
        if (selectedIDs.isEmpty()) this else copy(selectedIDs = emptySet(), revision = revision + 1)

    /**
     * Gives the lowest position among the known IDs, or null if none are known.
     */
    fun firstNumber(ids: Collection<String>): Int? = ids.mapNotNull(numbers::get).minOrNull()

    fun highlights(ids: Collection<String>): Boolean = ids.any(selectedIDs::contains)

    fun reveal(allowedIDs: Set<String>): EventMapRevealPlan {
        val target = selectedInOrder.firstOrNull { it in allowedIDs }
        return EventMapRevealPlan(
            targetID = target,
            // True when some selected IDs are not among the allowed ones.
            filterMismatch = !allowedIDs.containsAll(selectedIDs),
        )
    }

    /**
     * Any selection change after the request was made moves revision, so the older request fails
     * here.
     */
    fun permits(request: EventMapSelectionRequest, allowedIDs: Set<String>): Boolean =
        active &&
            request.revision == revision &&
            request.scope == scope &&
            request.targetID in selectedIDs &&
            request.targetID in orderedIDs &&
            request.targetID in allowedIDs

    fun request(allowedIDs: Set<String>): EventMapSelectionRequest? =
        reveal(allowedIDs).targetID?.let { EventMapSelectionRequest(it, revision, scope) }
}
