package com.ixlevo

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * Holds drawable resource ids, not painters. Pass them to FgIcon or painterResource to draw them.
 */
internal object FgIcons {
    val TabEvents   = R.drawable.ic_fg_tab_events
    /**
     * Unlike the other entries, this id names a market_ drawable rather than an ic_fg_ one.
     */
    val TabMarket   = R.drawable.market_ic_storefront

    val Ticket      = R.drawable.ic_fg_ticket
    val Search      = R.drawable.ic_fg_search
    val SearchBold  = R.drawable.ic_fg_search_bold
    val Map         = R.drawable.ic_fg_map
    val List        = R.drawable.ic_fg_list
    val Plus        = R.drawable.ic_fg_plus
    val Close       = R.drawable.ic_fg_close
    val Clear       = R.drawable.ic_fg_clear
    val Bookmark    = R.drawable.ic_fg_bookmark
    val BookmarkFill = R.drawable.ic_fg_bookmark_fill
    val Heart       = R.drawable.ic_fg_heart
    val BookmarkMark  = R.drawable.ic_fg_bookmark_mark
    val BookmarkSlash = R.drawable.ic_fg_bookmark_slash
    val Location    = R.drawable.ic_fg_location
    val LocationFill  = R.drawable.ic_fg_location_fill
    val LocationSlash = R.drawable.ic_fg_location_slash
    val Calendar    = R.drawable.ic_fg_calendar
    val Gear        = R.drawable.ic_fg_gear
    val Info        = R.drawable.ic_fg_info
    val Doc         = R.drawable.ic_fg_doc
    val Globe       = R.drawable.ic_fg_globe
    val ArrowOutward = R.drawable.ic_fg_arrow_outward
    val ChevronDown = R.drawable.ic_fg_chevron_down
    val ChevronUp   = R.drawable.ic_fg_chevron_up
    val ChevronDownR17 = R.drawable.ic_fg_chevron_down_r17
    val ChevronUpR17   = R.drawable.ic_fg_chevron_up_r17
    val ChevronLeft  = R.drawable.ic_fg_chevron_left
    val ChevronRight = R.drawable.ic_fg_chevron_right
    val Directions  = R.drawable.ic_fg_directions
    val Share       = R.drawable.ic_fg_share
    val MoreCircle  = R.drawable.ic_fg_more_circle
    val Check       = R.drawable.ic_fg_check
    val Refresh     = R.drawable.ic_fg_refresh
    val Undo        = R.drawable.ic_fg_undo
    val Message     = R.drawable.ic_fg_message
    val Plan        = R.drawable.ic_fg_plan
    val Scope       = R.drawable.ic_fg_scope
    val Grid        = R.drawable.ic_fg_grid
}

/**
 * Lets callers pass a resource id instead of a painter. The tint follows LocalContentColor unless
 * one is given, and a null contentDescription leaves the icon without an accessibility label.
 */
@Composable
fun FgIcon(id: Int, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // The id must name a drawable, or painterResource fails when it loads it.
    Icon(painterResource(id), contentDescription, modifier, tint = tint)
}
