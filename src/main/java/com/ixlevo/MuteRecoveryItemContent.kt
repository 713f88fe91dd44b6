/*
 * Draws one hidden entry in the recovery list: its title, place and date, a note when its listing
 * is gone or another mute still excludes it, and a show-again button. The entry is taken from
 * items by index, so the index must lie within the list. The button calls MuteRules.showAgain,
 * which removes the hide rule, persists the change and shows a receipt with an undo.
 */
package com.ixlevo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import java.time.Instant
import java.time.LocalDate

internal class MuteRecoveryItemContent(
    private val items: List<MuteHiddenEntry>,
    private val cell: Modifier,
    private val spanish: Boolean,
    private val p: FgPalette,
    private val mutes: MuteRules,
    private val feed: ManagedFeed,
    private val now: Instant,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            val entry = items[i]
            Panel(cell) {
                Text(entry.rule.title.text(spanish), color = p.ink, style = FgType.label17Bold)
                Text(EventDisplayText.place(entry.rule.venue.text(spanish)),
                    color = p.muted, style = FgType.body15)
                // Falls back to the raw stored day when it cannot be parsed.
                val date = runCatching {
                    // LocalDate.parse expects an ISO day such as 2024-05-03, and the label is
                    // worked out relative to today as derived from now.
                    SavedDates.browsingDayLabel(LocalDate.parse(entry.day), fresnoToday(now), spanish)
                }.getOrDefault(entry.day)
                Text(date, color = p.ink, style = FgType.body15)
                // A hidden entry whose listing is gone, or whose event another mute
                // still excludes, is said so.
                val event = entry.event
                if (event == null) {
                    Text(MuteText.listingUnavailable(spanish),
                        color = p.muted, style = FgType.body15)
                } else if (mutes.isExcludedByMute(event)) {
                    Text(MuteText.alsoMuted(spanish), color = p.ink, style = FgType.body13)
                }
                RecoveryButton(
                    MuteText.showAgain(spanish),
                    tag = "show-again-${entry.rule.id}",
                    action = { mutes.showAgain(entry.rule.id, feed, spanish, muteNowMs(), now) },
                )
            }
    }
}
