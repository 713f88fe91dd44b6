/*
 * Builds two Compose sheets hosted in NavSheet: one listing facts about the loaded feed and one
 * showing a support message with a closing button. Both place a centred, padded LazyColumn inside
 * the sheet and cap each item's width. Every visible string comes from the AboutText, SupportText
 * or SettingsText helpers, chosen by the spanish flag. Both sheets pass onClose to NavSheet's
 * onDone.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant

@Composable
internal fun AboutDataSheet(state: FeedState, spanish: Boolean, now: Instant, onClose: () -> Unit) {
    val palette = FgTheme.palette
    // widthIn comes before fillMaxWidth, so an item fills narrow screens, stops at 602 dp on wide
    // ones, and is then centred by the column's CenterHorizontally alignment.
    val sheetModifier = Modifier.widthIn(max = 602.dp).fillMaxWidth()
    NavSheet(
        paneTitle = AboutText.title(spanish),
        title = AboutText.title(spanish),
        doneLabel = SettingsText.done(spanish),
        onDone = onClose,
        null,
    ) {
        // The test tag gives UI tests a handle for finding and scrolling this list.
        LazyColumn(
            contentPadding = PaddingValues(24.dp),
            modifier = Modifier.fillMaxSize().testTag("about-data-scroll"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Fixed item keys keep each row's identity stable across recompositions.
            item(key = "facts") {
                Column(modifier = sheetModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(AboutText.version(spanish), color = palette.ink, style = FgType.body17)
                    // sourceText receives now alongside state, so the caller decides which moment
                    // this line is computed against.
                    Text(sourceText(state, spanish, now), color = palette.ink, style = FgType.body17)
                    Text(AboutText.countLine(state.feed, spanish), color = palette.ink, style = FgType.body17)
                }
            }
            item(key = "explanation") {
                Text(
                    text = AboutText.explanation(spanish),
                    color = palette.ink,
                    style = FgType.body15,
                    modifier = sheetModifier,
                )
            }
        }
    }
}

@Composable
internal fun SupportSheet(spanish: Boolean, onClose: () -> Unit) {
    val palette = FgTheme.palette
    val sheetModifier = Modifier.widthIn(max = 602.dp).fillMaxWidth()
    // The sheet title is null here. The same text appears instead as the first list item, so it
    // scrolls with the content, while paneTitle still receives it.
    NavSheet(
        paneTitle = SupportText.title(spanish),
        title = null,
        doneLabel = SettingsText.done(spanish),
        onDone = onClose,
        null,
    ) {
        LazyColumn(
            contentPadding = PaddingValues(24.dp),
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item(key = "title") {
                Text(
                    text = SupportText.title(spanish),
                    color = palette.ink,
                    style = FgType.sheetTitle,
                    modifier =
                        sheetModifier.semantics {
                            // Marking the title as a heading lets screen readers jump to it.
                            heading()
                        },
                )
            }
            item(key = "body") {
                Text(
                    text = SupportText.body(spanish),
                    color = palette.ink,
                    style = FgType.body17,
                    modifier = sheetModifier,
                )
            }
            // The press handler sits on the Box itself, so the whole accent area, at least 52 dp
            // tall, is the touch target. It calls onClose, just like Done. Padding is applied
            // after the background and press modifiers, so the inset stays inside the coloured,
            // clickable area.
            item(key = "keep") {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        sheetModifier
                            .heightIn(min = 52.dp)
                            .background(palette.accent)
                            .fgPressable(onClick = onClose, press = FgPress.Dim)
                            .padding(horizontal = 16.dp),
                ) {
                    // onAccent is used for the label because the text sits on the accent
                    // background.
                    Text(
                        text = SupportText.keepExploring(spanish),
                        color = palette.onAccent,
                        style = FgType.accordion,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
