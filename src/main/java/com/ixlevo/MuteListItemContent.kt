/*
 * Draws one muted organizer or venue row: the rule's name in the chosen language, its detail, and
 * a button that lifts the mute.
 */
package com.ixlevo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MuteListItemContent(
    private val rule: MuteMuted,
    private val spanish: Boolean,
    private val organizer: Boolean,
    private val mutes: MuteRules,
) {
    @Composable
    operator fun invoke() {
            Text(rule.name.text(spanish), color = FgTheme.palette.ink, style = FgType.label17Bold)
            // The rule's detail is shown only outside organizer mode.
            if (!organizer) {
                Text(rule.detail, color = FgTheme.palette.muted, style = FgType.body13)
            }
            // The tag holds the rule id so each row's button is distinct, and the organizer flag
            // tells unmute which list to remove the rule from.
            RecoveryButton(
                MuteText.unmute(spanish),
                tag = "unmute-${rule.id}",
                action = { mutes.unmute(rule.id, organizer, spanish, muteNowMs()) },
            )
    }
}
