package com.ixlevo

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the cached poured painting for an event as a backdrop, over a fill of the palette's action colour.
 *
 * The painting is rendered off the main thread once the slot has been measured. With [stub] set, it is drawn
 * into a layer and faded out towards the bottom.
 */
@Composable
fun PourBackdrop(
    eventId: String,
    category: Category,
    grayed: Boolean,
    nextLine: Boolean,
    stub: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val cell = FgTheme.palette.action
    // Under raised contrast only the flat fill is drawn.
    if (pourFlatFace()) {
        Spacer(modifier.drawWithCache { onDrawBehind { drawRect(cell) } })
        return
    }

    val dark = FgTheme.palette.isDark
    val density = LocalDensity.current.density
    val context = LocalContext.current
    // Keyed on the context so install runs once per context, not on every recomposition.
    remember(context) { PourCache.install(context.applicationContext); true }

    var size by remember { mutableStateOf(IntSize.Zero) }
    var shown by remember { mutableStateOf<Pair<PourKey, ImageBitmap>?>(null) }

    // Slots under 4 px in either dimension ask for nothing; the effect idles until a real size
    // arrives.
    val want = if (size.width < 4 || size.height < 4) {
        null // not measured yet; nothing to ask for
    } else {
        PourKey(eventId, category, size.width, size.height, density, dark, grayed, nextLine)
    }

    LaunchedEffect(want) {
        val key = want ?: return@LaunchedEffect
        val current = shown
        // A different painting is cleared at once; the same art stays up while the new key renders.
        if (current != null && !current.first.sameArt(key)) {
            // Cleared before the cache lookup, so art for another event or category never shows
            // while its replacement loads.
            shown = null
        }
        // The exact key is already on screen, so nothing needs fetching.
        if (current?.first == key) return@LaunchedEffect
        val hit = PourCache.peek(key)
        if (hit != null) {
            shown = key to hit
            return@LaunchedEffect
        }
        val ask = PourCache.ask()
        try {
            withContext(Dispatchers.Default) {
                try {
                    // A null render leaves [shown] as it was: empty, or the same art at an older
                    // key.
                    PourCache.render(key)?.let { bmp -> shown = key to bmp }
                } finally {
                    ask.done()
                }
            }
        } finally {
            ask.done()
        }
    }

    Spacer(
        modifier
            .onSizeChanged { size = it }
            .drawWithCache {
                // Built once per cache pass rather than on every frame.
                val fade = if (stub) Brush.verticalGradient(listOf(Color.Black, Color.Transparent)) else null
                onDrawBehind {
                    drawRect(cell)
                    // Until a painting arrives, only the fill is drawn.
                    val bmp = shown?.second ?: return@onDrawBehind
                    // The whole bitmap is scaled into the current slot, so art from an older key
                    // still fills a resized slot.
                    val dst = IntSize(this.size.width.toInt(), this.size.height.toInt())
                    val src = IntSize(bmp.width, bmp.height)
                    if (fade == null) {
                        drawImage(
                            bmp,
                            srcOffset = IntOffset.Zero,
                            srcSize = src,
                            dstOffset = IntOffset.Zero,
                            dstSize = dst,
                        )
                    } else {
                        // The layer confines the DstIn gradient to the painting, so the fade keeps
                        // its top and clears its bottom without erasing the action fill drawn
                        // underneath.
                        drawContext.canvas.saveLayer(Rect(Offset.Zero, this.size), Paint())
                        drawImage(
                            bmp,
                            srcOffset = IntOffset.Zero,
                            srcSize = src,
                            dstOffset = IntOffset.Zero,
                            dstSize = dst,
                        )
                        drawRect(brush = fade, blendMode = BlendMode.DstIn)
                        drawContext.canvas.restore()
                    }
                }
            },
    )
}

/**
 * Whether the system contrast setting is raised above standard (API 34 and up), in which case the backdrop is
 * drawn as a flat fill. Follows contrast changes while composed.
 */
@Composable
fun pourFlatFace(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    val context = LocalContext.current
    // Seeded synchronously so the first frame already reflects the current contrast.
    val raised = remember(context) { mutableStateOf(contrastRaised(context)) }
    DisposableEffect(context) {
        val uiModes = context.getSystemService(UiModeManager::class.java)
        if (uiModes == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return@DisposableEffect onDispose { }
        }
        val listener = UiModeManager.ContrastChangeListener { contrast ->
            raised.value = contrast > 0f
        }
        // The main executor keeps listener writes to the state on the main thread.
        uiModes.addContrastChangeListener(context.mainExecutor, listener)
        // Read again after registering, so a contrast change between the first read and
        // registration is not missed.
        raised.value = contrastRaised(context)
        onDispose { uiModes.removeContrastChangeListener(listener) }
    }
    return raised.value
}

private fun contrastRaised(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    val uiModes = context.getSystemService(UiModeManager::class.java) ?: return false
    // A missing service counts as standard contrast.
    return uiModes.contrast > 0f
}
