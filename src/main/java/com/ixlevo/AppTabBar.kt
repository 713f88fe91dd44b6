package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The bottom tab bar: one tile per [AppTab]. A tap selects a tab; a long press followed by a
 * slide picks the tab under the finger ([tabHoldSlide]).
 */
@Composable
fun AppTabBar(tab: AppTab, spanish: Boolean, onSelect: (AppTab) -> Unit) {
    val p = FgTheme.palette
    val haptic = LocalHapticFeedback.current
    val tabs = AppTab.entries
    // The tab under the finger while a hold-slide is armed; null otherwise.
    var candidate by remember { mutableStateOf<Int?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.header)
            .hairline(edge = FgEdge.Top, color = p.rule)
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
            .selectableGroup()
            .tabHoldSlide(
                count = tabs.size,
                enabled = true,
                onArm = { haptic.performHapticFeedback(HapticFeedbackType.LongPress) },
                onCandidate = { candidate = it },
                onCross = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                onCommit = { onSelect(tabs[it]) },
                stillValid = { true },
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        tabs.forEachIndexed { i, entry ->
            val selected = (candidate ?: tabs.indexOf(tab)) == i
            val color = if (selected) p.accent else p.secondaryInk
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .then(tabTag(entry)?.let { Modifier.testTag(it) } ?: Modifier)
                    .fgPressable(onClick = { onSelect(entry) }, role = Role.Tab, press = FgPress.None)
                    .semantics { this.selected = selected }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FgIcon(tabIcon(entry), null, Modifier.size(22.dp), tint = color)
                Text(TabBarText.label(entry, spanish), color = color, style = FgType.caption11Bold, maxLines = 1)
            }
        }
    }
}

// The You screen itself carries FgTags.YOU, so its tab has no tag.
private fun tabTag(tab: AppTab): String? = when (tab) {
    AppTab.EVENTS -> FgTags.TAB_EVENTS
    AppTab.YOU -> null
    AppTab.MARKET -> FgTags.TAB_MARKET
}

private fun tabIcon(tab: AppTab): Int = when (tab) {
    AppTab.EVENTS -> FgIcons.tabEvents
    AppTab.YOU -> FgIcons.bookmark
    AppTab.MARKET -> FgIcons.tabMarket
}
