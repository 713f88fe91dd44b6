package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Header content of the map list sheet, with its title, subtitle, done button
// and optional approximate-location note.
@Composable
private fun mapListSheetItem(
    cluster: MapCluster?,
    localized: Boolean,
    palette: FgPalette,
    onDone: () -> Unit,
    title: String,
    subtitle: String,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 12.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title column only the width the done button leaves over, so a
            // long title cannot push the button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = FgType.label13Bold,
                    color = palette.accent,
                    modifier = Modifier.semantics { heading() },
                )
                Text(subtitle, style = FgType.body13, color = palette.muted)
            }
            // Padding comes after the press handler, so the padded area is also part of the tap
            // target.
            Box(
                Modifier
                    .heightIn(min = 36.dp)
                    .fgGlassShadow(MapCapsule)
                    .background(palette.glassCapsule, MapCapsule)
                    .fgGlassRim(MapCapsule, FgGlassRim.Capsule)
                    .fgPressable(onClick = onDone, press = FgPress.Dim)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // One line keeps the capsule at its 36dp height whatever the localized text.
                Text(
                    text = MapText.done(localized),
                    style = FgType.label17Bold,
                    color = palette.ink,
                    maxLines = 1,
                )
            }
        }
        // A null cluster shows no note, the same as a cluster without an approximate location.
        if (cluster != null && cluster.hasApproximateLocation) {
            Text(
                text = ApproximationText.pin(localized),
                style = FgType.body13,
                color = palette.accent,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp),
            )
        }
    }
}
