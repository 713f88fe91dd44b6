package com.ixlevo

/** State of the plan shortcut button: hidden, or off/on for tonight, tomorrow or another day. */
enum class PlanButtonState {
    /** No button shown. */
    HIDDEN,
    OFF_TONIGHT,
    OFF_TOMORROW,
    OFF_DAY,
    ON_TONIGHT,
    ON_TOMORROW,
    ON_DAY,
    ;

    /**
     * HIDDEN and every OFF_ state count as off.
     */
    val isOn: Boolean get() = this == ON_TONIGHT || this == ON_TOMORROW || this == ON_DAY
}
