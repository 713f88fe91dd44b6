package com.ixlevo

/** The dialog's answer, bound to [nearMe]. */
internal class NearMeDialogAnswerFunction(private val nearMe: NearMeHandle) : (Boolean) -> Unit {
    /**
     * Forwards the dialog result unchanged to nearMeDialogAnswer for the bound handle.
     */
    override fun invoke(granted: Boolean) = nearMeDialogAnswer(nearMe, granted)
}
