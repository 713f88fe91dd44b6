package com.ixlevo

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

/**
 * The event card shown in the map's bottom sheet, with an extra note when the
 * pin's position is only approximate.
 */
@Composable
private fun MapSheetCard(
    event: Event,
    day: String?,
    approximate: Boolean,
    allUpcoming: Boolean,
    spanish: Boolean,
    now: Instant,
    today: LocalDate,
    saved: Boolean,
    onOpenEvent: (String, String?) -> Unit,
    mapNumber: Int? = null,
    mapSelected: Boolean = false
) {
    // Only in the all-upcoming list: a recurrence label wins, otherwise the day label is put
    // before the time. Null leaves the card's own time label.
    val timeLabelOverride =
        if (allUpcoming) event.recurrence?.label?.text(spanish)
            ?: (if (day != null) "${dayLabel(day, spanish, today)} • ${timeText(event, day, spanish, now)}" else timeText(event, day, spanish, now))
        else null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val mapAccessLabel = if (spanish) "Seleccionar en el mapa" else "Select on map"
        EventCard(
            event = event,
            date = day,
            look = CardLook(timeLabelOverride = timeLabelOverride, mapNumber = mapNumber, mapSelected = mapSelected),
            spanish = spanish,
            now = now,
            saved = saved,
            null,
            onOpen = { onOpenEvent(event.id, day) },
            modifier = Modifier.semantics {
                onClick(label = mapAccessLabel) {
                    onOpenEvent(event.id, day)
                    // Returning true reports the accessibility action as handled.
                    true
                }
            },
        )
        if (approximate) {
            Text(
                ApproximationText.pin(spanish),
                modifier = Modifier.padding(top = 4.dp),
                color = FgTheme.palette.accent,
                style = FgType.body13,
            )
        }
    }
}

@Composable
private fun rememberMapViewWithLifecycle(covered: Boolean, landColor: Int): MapView {
    val context = LocalContext.current
    // Keyed on nothing, so landColor only takes effect when the view is first created, and later
    // values are ignored.
    val mapView = remember {
        // Initialise the MapLibre singleton before any MapView is built; passing the application
        // context keeps it from holding this screen's context.
        MapLibre.getInstance(context.applicationContext)
        MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context)
                .attributionEnabled(false)
                .logoEnabled(false)
                .compassEnabled(false)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .foregroundLoadColor(landColor),
        ).apply {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }
    }

    // Lifecycle handling
    val lifecycleObserver = remember(mapView) {
        MapViewLifecycle(mapView)
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, lifecycleObserver) {
        lifecycle.addObserver(lifecycleObserver)

        // Removing the observer on dispose or key change keeps the lifecycle from holding this
        // MapView after it leaves composition.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Runs after every committed composition to push the latest covered value; setCovered comes
    // first so sync acts on it.
    SideEffect {
        lifecycleObserver.setCovered(covered)
        lifecycleObserver.sync()
    }

    return mapView
}
