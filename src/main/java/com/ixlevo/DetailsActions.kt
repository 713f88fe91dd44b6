/*
 * Builds the action panel on an event's details screen: a save tile, a message tile, an optional
 * directions tile and a share tile, laid out as a weighted row or, at accessibility sizes, a
 * full-width column. Each tile is a DetailsTile value whose onClick acts directly or fires an
 * intent through launch, and tileFace gives both layouts the same tag, press handling, semantics
 * and background. Share opens the system chooser, and on API 34 and up withShareImageAction adds a
 * custom action that broadcasts ACTION_SHARE_IMAGE back to this package. shareImageActionReceiver,
 * registered while DetailsActionRow stays composed for the same event, turns that broadcast into
 * state that shows the share-card composer dialog.
 */
package com.ixlevo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.service.chooser.ChooserAction
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.Instant

/**
 * The chooser's broadcast PendingIntent and the receiver's IntentFilter both use this action, so
 * they must stay equal or the share-image action never reaches the composition.
 */
const val ACTION_SHARE_IMAGE = "com.ixlevo.fultongrid.android.OPEN_SHARE_IMAGE"

private val TileShape = FgContinuousShape(14.dp)
private val PanelShape = FgContinuousShape(12.dp)

/**
 * In accessibility size the tiles stack one per row.
 */
@Composable
fun DetailsActionRow(
    event: Event,
    day: String?,
    spanish: Boolean,
    now: Instant,
    saved: Boolean,
    onToggleSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val p = FgTheme.palette
    val title = event.title.text(spanish)
    // The day is passed on only when matchesDay accepts it for this event at now; otherwise
    // shareDay is null for both the share text and the share card.
    val shareDay = day?.takeIf { event.matchesDay(it, now) }
    // A lambda, so the share text is built when the share tile is tapped rather than on every
    // recomposition.
    val shareText = { Sharing.text(event, spanish, now, shareDay) }

    // The receiver lives as long as this composition; the chooser's share-image action opens the
    // card composer.
    var showShareCard by remember { mutableStateOf(false) }
    // Keyed on event.id: switching events disposes the old receiver before registering a new one,
    // so one composition holds at most one registration. The callback only flips showShareCard.
    DisposableEffect(event.id) {
        val unregisterShareImage = shareImageActionReceiver(context) { showShareCard = true }
        onDispose { unregisterShareImage() }
    }
    if (showShareCard) {
        // The dialog gets a clock lambda rather than the now captured by this row, so it can read
        // the current time whenever it needs it.
        ShareCardComposerDialog(
            event = event,
            day = shareDay,
            spanish = spanish,
            now = { AppClock.now() },
            onDismiss = { showShareCard = false },
        )
    }

    // List order is display order: save, message, directions when available, then share. Without a
    // directions URI the row holds three tiles, each taking a third of the width.
    val tiles = buildList {
        add(
            DetailsTile(
                icon = if (saved) FgIcons.bookmarkFill else FgIcons.bookmark,
                label = DetailsText.save(saved, spanish),
                tint = if (saved) p.onAccent else p.accent,
                tag = FgTags.save(event.id),
                filled = saved,
                description = DetailsText.saveDescription(title, spanish),
                state = DetailsText.savedState(saved, spanish),
                selected = saved,
                onClick = onToggleSave,
            ),
        )
        // ACTION_SENDTO with a bare smsto: URI leaves the recipient empty; the body comes from
        // Sharing.text with an invitation index from Invitation.nextIndex, read only when the tile
        // is tapped.
        add(
            DetailsTile(
                icon = FgIcons.message,
                label = DetailsText.message(spanish),
                tint = p.messagesBlue,
                tag = FgTags.message(event.id),
                description = DetailsText.messageDescription(title, spanish),
                onClick = {
                    val message = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("smsto:"),
                    )
                        .putExtra(
                            "sms_body",
                            Sharing.text(event, spanish, now, shareDay, Invitation.nextIndex(InvitationPrefsStore(context))),
                        )
                    launch(context, message, spanish)
                },
            ),
        )

        // The directions tile exists only when directionsUri returns non-null.
        Sharing.directionsUri(event, spanish)?.let { uri ->
            add(
                DetailsTile(
                    icon = FgIcons.directions,
                    label = DetailsText.directions(spanish),
                    tint = p.mapsGreen,
                    tag = FgTags.navigate(event.id),
                    description = DetailsText.directionsDescription(title, spanish),
                    onClickLabel = DetailsText.directionsHint(spanish),
                    onClick = { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), spanish) },
                ),
            )
        }

        // The custom action is put on the chooser intent, not on send, because ChooserAction
        // extras are read from the chooser intent itself.
        add(
            DetailsTile(
                icon = FgIcons.share,
                label = DetailsText.share(spanish),
                tint = p.ink,
                tag = FgTags.share(event.id),
                onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, shareText())
                    launch(
                        context,
                        Intent.createChooser(send, DetailsText.inviteTitle(spanish))
                            .apply { withShareImageAction(context, spanish) },
                        spanish,
                    )
                },
            ),
        )
    }

    // One panel holding the tiles.
    val rowModifier = modifier
        .fillMaxWidth()
        .clip(PanelShape)
        .background(p.action)
        .padding(8.dp)
    // Both layouts receive the same tiles list; only the container and the tile composable differ.
    if (fgAccessibilitySize()) {
        Column(modifier = rowModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            tiles.forEach { tile -> StackedTile(tile, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) splits the width left after the 10dp gaps equally between the tiles.
            tiles.forEach { tile -> RowTile(tile, Modifier.weight(1f)) }
        }
    }
}

/**
 * The shared face of a tile: test tag, press handling, semantics, rim, clip and background.
 */
@Composable
private fun tileFace(modifier: Modifier, tile: DetailsTile): Modifier {
    // Filled (saved) tiles skip the glass rim and take the accent background; others get the rim
    // and the glass background. Semantics set only non-null fields, so unset ones keep their
    // defaults.
    val p = FgTheme.palette
    return modifier
        .testTag(tile.tag)
        .fgPressable(onClick = tile.onClick, label = tile.onClickLabel)
        .semantics {
            tile.description?.let { contentDescription = it }
            tile.state?.let { stateDescription = it }
            tile.selected?.let { this.selected = it }
        }
        .then(if (tile.filled) Modifier else Modifier.fgGlassRim(TileShape, FgGlassRim.Tile))
        .clip(TileShape)
        .background(if (tile.filled) p.accent else p.glassTile)
}

/** A tile in the horizontal row: icon above a centered label. */
@Composable
private fun RowTile(tile: DetailsTile, modifier: Modifier) {
    // The 5dp and 3dp padding total 8dp, so the inner 52dp minimum matches the outer 60dp minimum.
    Column(
        tileFace(modifier.heightIn(min = 60.dp), tile)
            .padding(top = 5.dp, bottom = 3.dp)
            .heightIn(min = 52.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // The icon carries no description of its own because the tile's semantics describe the
            // action.
            FgIcon(tile.icon, null, tint = tile.tint)
        }
        Spacer(Modifier.height(7.dp))
        Text(
            tile.label,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            style = FgType.caption12Bold,
            color = tile.tint,
            textAlign = TextAlign.Center,
        )
    }
}

/** Icon-left layout used at accessibility font sizes. */
@Composable
private fun StackedTile(tile: DetailsTile, modifier: Modifier) {
    // 4dp padding above and below plus the inner 52dp minimum matches the outer 60dp floor.
    Row(
        tileFace(modifier.heightIn(min = 60.dp), tile)
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            FgIcon(tile.icon, null, tint = tile.tint)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label the width left after the 28dp icon box and 12dp spacer, so
        // long labels at large font sizes wrap there.
        Text(
            tile.label,
            modifier = Modifier.weight(1f),
            style = FgType.caption12Bold,
            color = tile.tint,
        )
    }
}

/**
 * Adds the share-image action to a chooser intent. ChooserAction needs API 34; below that the
 * chooser is left unchanged.
 */
fun Intent.withShareImageAction(context: Context, spanish: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code and
    // intent; FLAG_IMMUTABLE stops the chooser from altering the intent.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // setPackage makes the broadcast explicit to this app, which the not-exported receiver needs
    // in order to receive it.
    val callback = PendingIntent.getBroadcast(
        context,
        4,
        Intent(ACTION_SHARE_IMAGE).setPackage(context.packageName),
        pendingFlags,
    )
    val action = ChooserAction.Builder(
        Icon.createWithResource(context, FgIcons.share),
        ShareCardText.title(spanish),
        callback,
    ).build()
    // Replaces any earlier custom-actions extra with this single-element array.
    putExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS, arrayOf(action))
}

/** Registers a receiver for the share-image action and returns the call that unregisters it. */
private fun shareImageActionReceiver(context: Context, open: () -> Unit): () -> Unit {
    // The intent's contents are ignored: any ACTION_SHARE_IMAGE broadcast opens the composer.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            open()
        }
    }
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; ContextCompat applies the flag
    // where the platform version requires it.
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(ACTION_SHARE_IMAGE),
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    // runCatching swallows the exception unregisterReceiver throws for a receiver that is no
    // longer registered, so calling the returned function twice does not crash.
    return { runCatching { context.unregisterReceiver(receiver) } }
}
