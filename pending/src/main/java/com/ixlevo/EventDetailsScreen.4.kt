package com.ixlevo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp

/**
 * An Int argument is a percentage of the smaller side, so 50 rounds each end into a full
 * semicircle and gives a capsule.
 */
private val CapsuleShape = RoundedCornerShape(50)

/**
 * Toolbar of the event details screen: the language switch, the more menu
 * and the done button.
 */
@Composable
private fun DetailsToolbarContent(
    modifier: Modifier,
    onLanguageChange: (Boolean) -> Unit,
    isOtherLanguage: Boolean,
    palette: FgPalette,
    showMoreButton: Boolean,
    onDone: () -> Unit,
    onMenuAction: () -> Unit,
    event: Event,
    context: Context,
    state: MutableState<Boolean>,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(74.dp)
            // Accessibility services visit the toolbar before the rest of the screen.
            .semantics {
                isTraversalGroup = true
                // The default index is 0, so -1 puts this group ahead of its siblings; the value
                // only counts because the Box above is a traversal group.
                traversalIndex = -1f
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The top/start padding comes before fgPressable, so that gap is not pressable. Shadow and
        // rim come before clip, so only the background and the label are clipped to the capsule.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 20.dp, start = 19.7.dp)
                .testTag("event-detail-language")
                .fgPressable(onClick = {
                    invokeLanguageChange(onLanguageChange, isOtherLanguage)
                })
                .height(44.dp)
                .widthIn(min = 94.dp)
                .fgGlassShadow(CapsuleShape)
                .fgGlassRim(CapsuleShape, FgGlassRim.Capsule)
                .clip(CapsuleShape)
                .background(palette.glassCapsule)
                .padding(horizontal = 16.5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = DetailsText.otherLanguage(isOtherLanguage),
                style = FgType.body17,
                color = palette.ink,
                maxLines = 1,
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 20.dp, end = 20.dp)
                .height(44.dp)
                .fgGlassShadow(CapsuleShape)
                .fgGlassRim(CapsuleShape, FgGlassRim.Capsule)
                .clip(CapsuleShape)
                .background(palette.glassCapsule),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (showMoreButton) {
                Box(contentAlignment = Alignment.TopStart) {
                    Box(
                        modifier = Modifier
                            .testTag("event-detail-more")
                            .fgPressable(onClick = { setMenuOpen(state,true) })
                            .semantics { contentDescription = DetailsText.more(isOtherLanguage) }
                            .size(44.dp)
                            .padding(start = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        FgIcon(
                            FgIcons.moreCircle, null,
                            Modifier.size(31.dp),
                            palette.glassGlyph,
                        )
                    }
                    FgMenu(
                        expanded = isMenuOpen(state),
                        onDismissRequest = { setMenuOpen(state,false) },
                    ) {
                        buildMoreMenu(isOtherLanguage, event, onMenuAction, context, this)
                    }
                }
            }

            // The minimum width minus the start padding is 63.7 dp either way (75.7 − 12 = 63.7).
            // This keeps the label area the same width whether or not the more button is shown.
            Box(
                modifier = Modifier
                    .testTag("event-detail-done")
                    .fgPressable(onClick = onDone)
                    .fillMaxHeight()
                    .widthIn(min = if (showMoreButton) 75.7.dp else 63.7.dp)
                    .padding(start = if (showMoreButton) 12.dp else 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = DetailsText.done(isOtherLanguage),
                    style = FgType.label17Bold,
                    color = palette.ink,
                    maxLines = 1,
                )
            }
        }
    }
}
