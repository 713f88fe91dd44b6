/*
 * Shows a sheet that lists hashtags drawn from a feed and lets the user follow or unfollow each
 * one, with English or Spanish text chosen by the flag. The list comes from
 * FollowHashtags.available, given the feed and the store's current hashtags. Each row reads its
 * selected state from the store and toggles the store directly when tapped. The done button only
 * calls onClose.
 */
package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun FollowHashtagSheet(
    follows: FollowStore,
    feed: ManagedFeed,
    spanish: Boolean,
    onClose: () -> Unit,
) {
    val p = FgTheme.palette
    // The list is cached and rebuilt only when the feed or the store's revision changes, so a
    // change to the followed set refreshes it only if that change also moves the revision.
    val hashtags = remember(feed, follows.revision) {
        FollowHashtags.available(feed, follows.hashtags)
    }
    // Caps content at 610dp while filling narrower screens, so the title, section heading and rows
    // share one centered column width.
    val sized = Modifier
        .widthIn(max = 610.dp)
        .fillMaxWidth()
    NavSheet(
        paneTitle = FollowText.browseHashtags(spanish),
        title = FollowText.hashtagsHeading(spanish),
        doneLabel = FollowText.done(spanish),
        onDone = onClose,
        doneTag = "hashtag-browser-done",
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("hashtag-browser"),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item(key = "title") {
                Text(
                    text = FollowText.browseHashtags(spanish),
                    modifier = sized
                        .padding(bottom = 4.dp)
                        .semantics { heading() },
                    style = FgType.sheetTitle,
                    color = p.ink,
                )
            }
            item(key = "free") {
                FollowSectionTitle(
                    title = FollowText.hashtagsHeading(spanish),
                    note = FollowText.free(spanish),
                    spanish = spanish,
                    modifier = sized.padding(bottom = 8.dp),
                )
            }
            // Each hashtag string is its own item key, so rows keep their identity when the list
            // is rebuilt, and the list must hold each hashtag only once.
            items(hashtags, key = { it }) { hashtag ->
                val selected = follows.hashtags.contains(hashtag)
                val label = FollowHashtags.label(hashtag, spanish)
                // The whole row acts as one switch with at least 44dp of height. The new value
                // passed to onValueChange is ignored and the store flips the hashtag itself.
                Row(
                    modifier = sized
                        .heightIn(min = 44.dp)
                        .toggleable(
                            value = selected,
                            role = Role.Switch,
                            onValueChange = { follows.toggleHashtag(hashtag) },
                        )
                        .testTag("hashtag-browser-$hashtag"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        style = FgType.label15Bold,
                        color = p.ink,
                    )
                    // No content description is given, because the toggleable row already reports
                    // its on or off state.
                    FgIcon(
                        if (selected) FgIcons.check else FgIcons.plus,
                        null,
                        Modifier.size(18.dp),
                        if (selected) p.accent else p.muted,
                    )
                }
            }
            // Adds a 1dp item after the last row.
            item(key = "end") {
                Spacer(Modifier.height(1.dp))
            }
        }
    }
}
