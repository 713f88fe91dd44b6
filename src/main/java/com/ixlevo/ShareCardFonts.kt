package com.ixlevo

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

// Bundled share-card typefaces and the wordmark drawables (English and
// Spanish variants).
class ShareCardFonts(
    /** Inter Tight, or null if the font failed to load. */
    val inter: Typeface?,
    /** Nimbus Sans bold, falling back to the system bold face. */
    val nimbusBold: Typeface,
    /** Nimbus Sans regular, falling back to the system default face. */
    val nimbusRegular: Typeface,
    /** "Fulton" wordmark. */
    val wordmark: Drawable?,
    /** Spanish wordmark. */
    val wordmarkSpanish: Drawable?,
) {
    companion object {
        /**
         * Only the Inter Tight load runs in runCatching, so any exception becomes null. The Nimbus
         * faces fall back to system faces only when getFont returns null; an exception from those
         * loads propagates.
         */
        fun load(context: Context): ShareCardFonts = ShareCardFonts(
            inter = runCatching { ResourcesCompat.getFont(context, R.font.share_card_inter_tight) }.getOrNull(),
            nimbusBold = ResourcesCompat.getFont(context, R.font.nimbus_sans_bold) ?: Typeface.DEFAULT_BOLD,
            nimbusRegular = ResourcesCompat.getFont(context, R.font.nimbus_sans_regular) ?: Typeface.DEFAULT,
            // An un-mutated drawable shares its state with other instances
            // from the same resource; mutate it so a per-card tint stays local.
            wordmark = ContextCompat.getDrawable(context, R.drawable.share_card_wordmark)?.mutate(),
            wordmarkSpanish = ContextCompat.getDrawable(context, R.drawable.share_card_wordmark_es)?.mutate(),
        )
    }
}
