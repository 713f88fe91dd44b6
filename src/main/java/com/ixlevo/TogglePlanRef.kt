/*
 * Binds one day key together with plan, list, scope and animation state into a no-argument
 * callback that calls togglePlan. Because dayKey is fixed at construction, a different day needs a
 * different instance.
 */
package com.ixlevo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to AppRoot's togglePlan, bound to one day
private class TogglePlanRef(
    private val dayKey: String,
    private val planStrips: PlanStrips,
    private val planDays: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val showsEnded: MutableState<Boolean>,
    private val eventsList: LazyListState,
    private val planEpoch: MutableIntState,
    private val planAnimated: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The callback takes nothing from its caller, so every argument comes from the fields, passed
     * in their declared order with dayKey first.
     */
    override fun invoke() {
        togglePlan(
            dayKey,
            planStrips,
            planDays,
            scope,
            showsEnded,
            eventsList,
            planEpoch,
            planAnimated,
        )
    }
}
