/*
 * Holds the string tags that UI nodes carry so tests can find them, with no state of its own. The
 * fixed tags are compile-time constants that get inlined wherever they are used. The per-item
 * functions only join a fixed prefix to their argument, so the screen that sets a tag and the test
 * that looks it up must pass the same id. Tags are compared as whole strings, and some helpers and
 * constants can produce the same text.
 */
package com.ixlevo

/**
 * Stable Compose test-tag identifiers. The fixed tags are plain string constants; the prefix
 * helpers build per-item tags (`event-<id>`, …) so a test can target a card, a save button, or a
 * day chip generically.
 */
object FgTags {
    // Top-level chrome
    const val TAB_EVENTS = "list-mode"
    const val YOU = "you-tab"
    /**
     * Names and values differ here: TAB_EVENTS holds "list-mode" and this constant holds
     * "business-mode". A tagged node carries only the value, so renaming the constant changes
     * nothing a test sees, but editing the string moves the tag.
     */
    const val TAB_MARKET = "business-mode"
    const val WORDMARK = "fulton-grid-wordmark"
    const val SETTINGS = "premium-settings"
    const val DATE_TICKER = "date-ticker"
    /**
     * This is separate from anything day(offset) returns, because that always has an Int after
     * "day-".
     */
    const val DAY_TODAY = "day-today"
    /**
     * This equals category("all"), and CATEGORY_PICK_ALL equals categoryPick("all"), so a raw id
     * of "all" yields the same tag as these fixed ones.
     */
    const val CATEGORY_ALL = "category-all"
    const val CATEGORY_PICK_ALL = "category-pick-all"
    const val SHOW_ENDED = "show-ended"

    // Empty / status
    const val EMPTY_CLEAR_CATEGORY = "empty-clear-category"
    const val EMPTY_BACK_TO_TODAY = "empty-back-to-today"
    const val STATUS_NOTICE = "status-notice"
    const val STATUS_REFRESH = "status-refresh"
    const val TITLE_ROW_STATUS = "title-row-status"
    const val BAND_MORE = "band-more"
    const val BAND_MORE_CONTINUING = "band-more-continuing"
    const val LIST_END = "list-end"
    const val VALLEY_ECHOES_LINK = "valley-echoes-link"
    const val VALLEY_ECHOES_CREDIT = "valley-echoes-credit"

    // Plan
    const val PLAN_NOW = "plan-now"
    const val PLAN_TONIGHT = "plan-tonight"
    const val PLAN_LANES = "plan-lanes"
    const val PLAN_DAY = "plan-day"

    // Event detail and proximity
    const val DETAIL_HANDLE = "event-detail-handle"
    /**
     * The detail tags share the "event-" start with event(id), save(id) and the other event
     * helpers. A test matching on that bare start also hits them, and event("detail-done") is
     * exactly DETAIL_DONE.
     */
    const val DETAIL_DONE = "event-detail-done"
    const val DETAIL_LANGUAGE = "event-detail-language"
    const val DETAIL_MORE = "event-detail-more"
    const val LANGUAGE_EN = "language-en"
    const val LANGUAGE_ES = "language-es"
    const val DETAIL_POSTER = "event-detail-poster"
    const val DETAIL_TITLE = "event-detail-title"
    const val DETAIL_DATE = "event-detail-date"
    const val DETAIL_SCROLL = "event-detail-scroll"
    const val PROXIMITY_TOGGLE = "proximity-toggle"
    const val PROXIMITY_ENABLE = "proximity-enable"
    const val PROXIMITY_CONSENT_TITLE = "proximity-consent-title"
    const val PROXIMITY_LOCATING = "proximity-locating"
    const val PROXIMITY_PROBLEM = "proximity-problem"
    const val PROXIMITY_CANCEL = "proximity-cancel"
    const val PROXIMITY_DONE = "proximity-done"
    const val DESCRIPTION_TOGGLE = "event-description-toggle"
    const val DESCRIPTION_BODY = "event-description-body"
    const val DETAIL_TICKETS = "event-detail-tickets"
    const val DETAIL_ORIGINAL_POST = "event-detail-original-post"

    // Map
    const val MAP = "event-map"
    const val MAP_ATTRIBUTION = "map-attribution"
    const val MAP_NORTH_CONTROL = "map-north-control"
    const val MAP_NORTH_GRID = "map-north-grid"
    const val MAP_NORTH_TRUE = "map-north-true"
    const val MAP_ORIENTATION = "map-orientation"
    const val MAP_EXPAND_HANDLE = "map-expand-handle"
    const val MAP_VISIBLE_WIDTH = "map-visible-width"
    const val MAP_LIST_SHEET = "map-list-sheet"
    const val MAP_DONE = "map-fullscreen-done"
    const val MAP_SHOW_LIST = "map-show-list"

    // Search
    const val SEARCH_FIELD = "search-field"
    const val SEARCH_BACK = "search-back"
    const val SEARCH_CLEAR = "search-clear"
    const val SEARCH_RESULTS = "search-results"

    // Settings
    const val SETTINGS_SCROLL = "settings-scroll"
    const val SETTINGS_SUPPORT = "settings-support"
    const val SETTINGS_ABOUT_DATA = "settings-about-data"
    const val SETTINGS_HIDDEN_MUTED = "settings-hidden-muted"
    const val ABOUT_DATA_SCROLL = "about-data-scroll"
    const val SETTINGS_LANGUAGE = "settings-language"
    const val SETTINGS_LICENCES = "settings-licences"
    const val SETTINGS_REFRESH = "settings-refresh"
    const val SETTINGS_STATUS = "settings-status"
    const val SETTINGS_VERSION = "settings-version"
    const val SETTINGS_BACK = "settings-back"
    const val SETTINGS_DONE = "settings-done"
    const val SETTINGS_MENU_ALL = "settings-menu-all"
    const val SETTINGS_MENU_MAP_TODAY = "settings-menu-map-today"

    // Discovery / Tools
    const val DISCOVERY_SCROLL = "discovery-scroll"
    const val TOOLS_SEARCH = "discovery-tools-search"
    const val TOOLS_ALL_UPCOMING = "discovery-tools-all-upcoming"
    const val TOOLS_CHOOSE_DATE = "discovery-tools-choose-date"
    const val TOOLS_ABOUT_DATA = "discovery-tools-about-data"
    const val TOOLS_MENU = "discovery-tools"
    const val CATEGORY_STRIP = "category-strip"
    const val EVENT_ACTIONS = "event-actions"
    const val DAY_SLIDE_PREVIEW = "day-slide-preview"

    // You tab
    const val YOU_SAVED = "you-saved"
    const val YOU_SAVED_SEE_ALL = "you-saved-see-all"
    const val SAVED_UNDO = "saved-undo"
    const val SAVED_UNDO_NOTICE = "saved-undo-notice"
    const val SAVED_UNDO_DISMISS = "saved-undo-dismiss"
    const val SAVED_PAST_FOLD = "saved-past-fold"
    const val SAVED_LIST_DONE = "saved-list-done"
    const val NEARBY_EMPTY = "nearby-empty"
    const val NEARBY_FARTHER = "nearby-farther"
    const val DAY_MAP = "day-map"
    const val SAVED_LIST_SCROLL = "saved-list-scroll"

    // Per-item prefixes
    const val CARD_PREFIX = "event-managed:"
    /**
     * Each helper puts its argument in as is, with no escaping or padding: day(2) gives "day-2"
     * and day(-1) gives "day--1". CARD_PREFIX ends in a colon rather than a dash and is a plain
     * constant, so callers append to it themselves.
     */
    fun day(offset: Int) = "day-$offset"
    /**
     * category("pick-x") gives the same string as categoryPick("x"), so raw ids that start with
     * "pick-" overlap the picker tags.
     */
    fun category(rawId: String) = "category-$rawId"
    fun categoryPick(rawId: String) = "category-pick-$rawId"
    fun event(id: String) = "event-$id"
    fun railHeader(groupId: String) = "rail-header-$groupId"
    fun save(id: String) = "event-save-$id"
    fun message(id: String) = "event-message-$id"
    fun navigate(id: String) = "event-navigate-$id"
    fun share(id: String) = "event-share-$id"
    fun mapGroup(locationKey: String) = "map-group-$locationKey"
    /**
     * This takes one already-built string and neither joins nor sorts keys, so the caller's key
     * order decides the tag. The same cluster listed in another order gets a different tag.
     */
    fun mapCluster(keys: String) = "map-cluster-$keys"
    fun savedRow(id: String) = "saved-row-$id"
    fun savedRemove(id: String) = "saved-remove-$id"
    fun listSection(key: String) = "list-section-$key"
    /**
     * The Int goes in as plain decimal with no zero padding, so lanesMore(90) is "lanes-more-90".
     * lanesLess, planHour and planGap follow the same pattern with their own words.
     */
    fun lanesMore(minuteOfDay: Int) = "lanes-more-$minuteOfDay"
    fun planPill(id: String) = "plan-pill-$id"
    fun planBar(id: String) = "plan-bar-$id"
    fun lanesLess(minuteOfDay: Int) = "lanes-less-$minuteOfDay"
    fun planHour(minuteOfDay: Int) = "plan-hour-$minuteOfDay"
    fun planGap(fromMinute: Int) = "plan-gap-$fromMinute"
}
