/*
 * Names drawable resource ids and draws them: FgIcons maps short names to R.drawable ints, and
 * FgIcon loads any such id with painterResource and passes it to a Material3 Icon.
 */
package com.ixlevo

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * Members are plain Int resource ids, not painters, so they can be kept in data such as
 * FgMenuRow.Item.icon and only become images when FgIcon runs in composition.
 */
internal object FgIcons {
    val tabEvents   = R.drawable.ic_fg_tab_events
    val tabMarket   = R.drawable.market_ic_storefront

    val ticket      = R.drawable.ic_fg_ticket
    val search      = R.drawable.ic_fg_search
    val searchBold  = R.drawable.ic_fg_search_bold
    val map         = R.drawable.ic_fg_map
    val list        = R.drawable.ic_fg_list
    val plus        = R.drawable.ic_fg_plus
    val close       = R.drawable.ic_fg_close
    val clear       = R.drawable.ic_fg_clear
    val bookmark    = R.drawable.ic_fg_bookmark
    /**
     * Filled, marked and slashed states are separate drawables, so switching state means passing
     * another id rather than changing the tint.
     */
    val bookmarkFill = R.drawable.ic_fg_bookmark_fill
    val heart       = R.drawable.ic_fg_heart
    val bookmarkMark  = R.drawable.ic_fg_bookmark_mark
    val bookmarkSlash = R.drawable.ic_fg_bookmark_slash
    val location    = R.drawable.ic_fg_location
    val locationFill  = R.drawable.ic_fg_location_fill
    val locationSlash = R.drawable.ic_fg_location_slash
    val calendar    = R.drawable.ic_fg_calendar
    val gear        = R.drawable.ic_fg_gear
    val info        = R.drawable.ic_fg_info
    val doc         = R.drawable.ic_fg_doc
    val globe       = R.drawable.ic_fg_globe
    val arrowOutward = R.drawable.ic_fg_arrow_outward
    val chevronDown = R.drawable.ic_fg_chevron_down
    val chevronUp   = R.drawable.ic_fg_chevron_up
    val chevronDownR17 = R.drawable.ic_fg_chevron_down_r17
    val chevronUpR17   = R.drawable.ic_fg_chevron_up_r17
    val chevronLeft  = R.drawable.ic_fg_chevron_left
    val chevronRight = R.drawable.ic_fg_chevron_right
    val directions  = R.drawable.ic_fg_directions
    val share       = R.drawable.ic_fg_share
    val moreCircle  = R.drawable.ic_fg_more_circle
    val check       = R.drawable.ic_fg_check
    val refresh     = R.drawable.ic_fg_refresh
    val undo        = R.drawable.ic_fg_undo
    val message     = R.drawable.ic_fg_message
    val plan        = R.drawable.ic_fg_plan
    val scope       = R.drawable.ic_fg_scope
    val grid        = R.drawable.ic_fg_grid
    val addBusiness = R.drawable.ic_fg_add_business
    val external    = R.drawable.ic_fg_external
}

/**
 * The tint defaults to LocalContentColor, so the icon follows the surrounding content colour;
 * passing Color.Unspecified keeps the drawable's own colours.
 */
@Composable
fun FgIcon(id: Int, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // A null contentDescription leaves the icon out of accessibility text, and painterResource
    // throws if the id names no drawable.
    Icon(painterResource(id), contentDescription, modifier, tint = tint)
}
