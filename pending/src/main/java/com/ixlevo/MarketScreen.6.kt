package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
private fun MarketSavedButton(on: Boolean, onClick: () -> Unit, spanish: Boolean) {
val palette = FgTheme.palette
Row(
modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).fgPressable(onClick).semantics {
    selected = on
}.testTag("market-period-saved"),
horizontalArrangement = Arrangement.spacedBy(6.dp),
verticalAlignment = Alignment.CenterVertically
) {
// The icon gets no description because the caption beside it carries the label.
FgIcon(if (on) FgIcons.bookmarkFill else FgIcons.bookmark, null, Modifier.size(18.dp), palette.accent)
Text(text = MarketText.saved(spanish), color = palette.accent, style = FgType.caption12Bold)
}
}

@Composable
private fun MarketNearbyButton(nearMe: MarketNearMe, onClick: () -> Unit, spanish: Boolean) {
val palette = FgTheme.palette
// An empty title falls back to the "off" label
val title = nearMe.title.ifEmpty { NearMeText.buttonOff(spanish) }
Row(
modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).fgPressable(onClick).semantics(mergeDescendants = true) {
    // The turn-off hint is added only while enabled. When off, only the title is read.
    contentDescription = title + if (nearMe.enabled) NearMeText.turnOff(spanish) else ""
    stateDescription = if (nearMe.enabled) NearMeText.stateOn(spanish) else NearMeText.stateOff(spanish)
}.testTag("market-nearby"),
horizontalArrangement = Arrangement.spacedBy(6.dp),
verticalAlignment = Alignment.CenterVertically
) {
FgIcon(if (nearMe.enabled) FgIcons.locationFill else FgIcons.location, null, Modifier.size(18.dp), palette.accent)
Text(text = title, color = palette.accent, style = FgType.caption12Bold)
}
}
