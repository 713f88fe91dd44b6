/*
 * Adds one status notice item to a lazy list when the feed is not live or is stale, and supplies
 * the container and text button it is built from. statusNotices checks showsStatusNotice first,
 * then emits one keyed item: a source or refreshing message, an optional error line, and a refresh
 * button. The button calls AppFeed.requestRefresh and gets enabled = !state.refreshing. The box
 * makes palette ink the default content color for everything inside it.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Background shape shared by every SectionNoticeBox.
 */
private val NoticeShape = FgContinuousShape(12.dp)

// A notice is shown whenever the data is not live or has gone stale.
fun showsStatusNotice(state: FeedState, now: Instant): Boolean =
    state.source != DataSource.LIVE || state.isStale(now)

fun LazyListScope.statusNotices(
    state: FeedState,
    spanish: Boolean,
    now: Instant
) {
    // Returning before item() adds nothing to the list, so a live, fresh feed leaves no spacer or
    // empty slot.
    if (!showsStatusNotice(state, now)) return
    // The fixed key keeps this item's identity stable across recompositions, and only one item
    // with this key may exist in a list.
    item(key = "status-notice") {
        val p = FgTheme.palette
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 12 dp gap sits inside the item, so it appears and disappears with the notice.
            Spacer(Modifier.height(12.dp))
            SectionNoticeBox(modifier = Modifier.testTag("status-notice")) {
                // A polite live region lets screen readers announce the change, for example from
                // the refreshing text to the source text, without interrupting current speech.
                Text(
                    text = if (state.refreshing) StatusNoticesText.refreshing(spanish)
                    else sourceText(state, spanish, now),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = p.ink,
                    style = FgType.body14
                )
                // The error line is added only when state.error is non-null.
                state.error?.let { error ->
                    Text(
                        text = errorText(error, spanish),
                        color = p.accent,
                        style = FgType.body14
                    )
                }
                SectionNoticeButton(
                    text = StatusNoticesText.refresh(spanish),
                    modifier = Modifier.testTag("status-refresh"),
                    enabled = !state.refreshing,
                    onClick = { AppFeed.requestRefresh() }
                )
            }
        }
    }
}

@Composable
fun SectionNoticeBox(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val p = FgTheme.palette
    CompositionLocalProvider(LocalContentColor provides p.ink) {
        // Padding comes after background, so the background also fills the 12 dp padded area, and
        // spacedBy puts 4 dp between children.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(p.action, NoticeShape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

@Composable
fun SectionNoticeButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val p = FgTheme.palette
    // The 44 dp minimum height keeps the touch area tall even when the text is a single line.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .fgPressable(onClick = onClick, enabled = enabled, press = FgPress.Dim),
        contentAlignment = Alignment.CenterStart
    ) {
        // A disabled button shows muted text instead of ink.
        Text(
            text = text,
            color = if (enabled) p.ink else p.muted,
            style = FgType.body14
        )
    }
}
