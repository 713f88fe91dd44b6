package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private fun corner(): RoundedCornerShape = RoundedCornerShape(16.dp)

@Composable
private fun MarketSearchField(query: String, onChange: (String) -> Unit, spanish: Boolean) {
    val palette = FgTheme.palette
    // One shape feeds both clip and border so their corners line up.
    val cornerShape = corner()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cornerShape)
            .background(palette.panel)
            .border(1.dp, palette.rule, cornerShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field carries its own description, so this icon has none.
        FgIcon(FgIcons.search, null, Modifier.size(20.dp), palette.muted)
        // The placeholder and the field are stacked at the same top-start corner, so the prompt
        // sits where typed text will begin; weight(1f) gives them all width left between the
        // icons.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (query.isEmpty()) {
                Text(MarketText.searchPrompt(spanish), color = palette.muted, style = FgType.body17)
            }
            BasicTextField(
                value = query,
                onValueChange = onChange,
                singleLine = true,
                textStyle = FgType.body17.copy(color = palette.ink),
                cursorBrush = SolidColor(palette.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = MarketText.search(spanish) }
                    .testTag("market-search")
            )
        }
        if (query.isNotEmpty()) {
            // Padding after fgPressable keeps the whole 44dp square pressable while the glyph
            // draws at 20dp, matching the search icon. Clearing goes through onChange, so the
            // caller's state stays the single source of the query.
            FgIcon(
                FgIcons.clear,
                MarketText.clearSearch(spanish),
                Modifier
                    .size(44.dp)
                    .fgPressable(onClick = { onChange("") })
                    .padding(12.dp),
                palette.muted
            )
        }
    }
}
