package com.ixlevo

import com.ixlevo.NearMePermission.APPROXIMATE_ONLY
import com.ixlevo.NearMePermission.NONE
import com.ixlevo.NearMePermission.PRECISE
import com.ixlevo.NearMeProblem.APPROXIMATE
import com.ixlevo.NearMeProblem.DENIED
import com.ixlevo.NearMeProblem.DENIED_PERMANENTLY
import com.ixlevo.NearMeProblem.SERVICES_OFF
import com.ixlevo.NearMeProblem.UNAVAILABLE

// The location lifecycle, folded forward one step at a time.
//
// Pure state folding: nothing here starts a permission prompt, touches a clock,
// reads a fix, or listens for anything. It decides what the screen does next;
// it does not do it.
//
// The useful shape: each transition takes the last state plus something that
// happened and returns the state that should replace it.
object NearMeMachine {
    // Turn it off. Always: whatever was on can come off.
    fun switchOff(): NearMeState = NearMeState()

    // The system prompt answered.
    fun afterPermission(permission: NearMePermission, canAskAgain: Boolean): NearMeState =
        when (permission) {
            // Precise permission turns it on and starts locating from no centre.
            PRECISE -> NearMeState(enabled = true, locating = true)
            // Approximate only leaves it off, carrying the notice instead.
            APPROXIMATE_ONLY -> NearMeState(problem = APPROXIMATE)
            NONE -> NearMeState(
                problem = if (canAskAgain) DENIED else DENIED_PERMANENTLY,
            )
        }

    // Turn it on, or have another try.
    fun start(
        state: NearMeState,
        permission: NearMePermission,
        canAskAgain: Boolean,
        servicesOn: Boolean,
    ): NearMeState {
        // Only an enabled state is restarted; one that is off comes back unchanged.
        if (!state.enabled) return state
        // Anything short of precise folds exactly as a prompt answer would, turning it off.
        if (permission != PRECISE) return afterPermission(permission, canAskAgain)
        if (!servicesOn) return NearMeState(problem = SERVICES_OFF)
        // Only look for a fix when no centre is held yet.
        return state.copy(locating = state.center == null, problem = null)
    }

    // Stop locating and drop the centre; whether it is on, and any notice, stay.
    fun stop(state: NearMeState): NearMeState =
        state.copy(locating = false, center = null)

    /**
     * A refused fix changes nothing, so locating stays true and timeout can still fire.
     */
    fun fix(state: NearMeState, fix: NearMeFix, precise: Boolean): NearMeState =
        if (!state.enabled || !NearMeRules.isUsable(fix, precise)) state
        else state.copy(locating = false, center = fix, problem = null)

    // No fix arrived in time while locating.
    fun timeout(state: NearMeState): NearMeState =
        if (state.enabled && state.locating) NearMeState(problem = UNAVAILABLE) else state

    // The position source went dark while Near me was on.
    fun servicesLost(state: NearMeState): NearMeState =
        if (state.enabled) NearMeState(problem = SERVICES_OFF) else state

    // The screen came back. A notice exists to be acted on, so act.
    fun recheck(state: NearMeState, permission: NearMePermission, servicesOn: Boolean): NearMeState =
        if (state.enabled) state
        else when (state.problem) {
            // Clearing a notice returns to plain off, not to on.
            DENIED, DENIED_PERMANENTLY, APPROXIMATE ->
                if (permission == PRECISE) NearMeState() else state
            SERVICES_OFF -> if (servicesOn) NearMeState() else state
            // Neither permission nor services bears on these, so recheck leaves them.
            UNAVAILABLE, null -> state
        }

    // Every failure that is not a usable fix folds here.
    fun failed(state: NearMeState): NearMeState =
        if (state.enabled) NearMeState(problem = UNAVAILABLE) else state
}
