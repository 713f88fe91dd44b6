package com.ixlevo

/**
 * The defaults are plain off: not locating, no centre, no notice; switchOff returns exactly this.
 */
data class NearMeState(
    // Turned on.
    val enabled: Boolean = false,

    // Asking for a fix right now.
    val locating: Boolean = false,

    // The fix we filter by, or null.
    val center: NearMeFix? = null,

    // Why the feature is not filtering, when it is not.
    val problem: NearMeProblem? = null,
) {
    // The fix that may actually filter anything. When Near me is off it does
    // not: a stale centre held across an off-switch must not resurface.
    val filterCenter: NearMeFix? get() = if (enabled) center else null
}
