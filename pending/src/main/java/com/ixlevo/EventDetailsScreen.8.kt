package com.ixlevo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

private val CardShape = FgContinuousShape(12.dp)
/**
 * Same control points as the CSS ease-out curve.
 */
private val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

@Composable
private fun DetailsDescription(
    event: Event,
    spanish: Boolean,
    reduceMotion: Boolean,
) {
    val palette = FgTheme.palette
    // Keyed on the event id and language, so switching either starts collapsed again;
    // rememberSaveable keeps the state across configuration changes.
    var expanded by rememberSaveable(event.id, spanish) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Order matters: clip comes before background so the fill follows CardShape, and padding
        // comes after it so the fill covers the padding too.
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("event-description-toggle")
                .fgPressable({ expanded = !expanded })
                .semantics { stateDescription = DetailsText.expanded(expanded, spanish) }
                .heightIn(min = 52.dp)
                .clip(CardShape)
                .background(palette.accent)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                DetailsText.moreDetails(spanish),
                Modifier.weight(1f),
                color = palette.onAccent,
                style = FgType.accordion,
            )
            // The chevron has no content description because the row's text and state description
            // already announce it.
            FgIcon(
                if (expanded) FgIcons.chevronUpR17 else FgIcons.chevronDownR17,
                contentDescription = null,
                modifier = Modifier.size(fgScaled(16.dp), fgScaled(10.dp)),
                tint = palette.onAccent,
            )
        }
        // With reduceMotion the body appears and disappears at once; otherwise height and fade run
        // together over 200 ms.
        val enter =
            if (reduceMotion) EnterTransition.None
            else
                expandVertically(tween(200, easing = EaseOut)) +
                    fadeIn(tween(200, easing = EaseOut))
        val exit =
            if (reduceMotion) ExitTransition.None
            else
                shrinkVertically(tween(200, easing = EaseOut)) +
                    fadeOut(tween(200, easing = EaseOut))
        AnimatedVisibility(expanded, enter = enter, exit = exit) {
            Text(
                text = EventDisplayText.prose(event.description.text(spanish)),
                Modifier
                    .fillMaxWidth()
                    .testTag("event-description-body"),
                color = palette.ink,
                style = FgType.detailBody,
            )
        }
    }
}

private object DetailsText {
    fun moreDetails(spanish: Boolean): String =
        if (spanish) "Más detalles" else "More Details"

    fun expanded(expanded: Boolean, spanish: Boolean): String =
        when {
            // Branch order matters: the combined Spanish case must come before the plain Spanish
            // one, or "Expandido" would never be returned.
            spanish && expanded -> "Expandido"
            spanish -> "No expandido"
            expanded -> "Expanded"
            else -> "Not expanded"
        }
}
