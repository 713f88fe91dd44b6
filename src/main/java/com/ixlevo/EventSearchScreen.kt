/*
 * Shows a full-screen event search with a back button and query field at the top, a status line
 * below them, and a lazy list of dated result rows. The search index is built on
 * Dispatchers.Default through produceState and rebuilt when the feed identity, the day, the minute
 * or the visibility changes. Each query is matched against the current snapshot, and the results
 * become timeline rows through EventRowsModel.dated. The scroll position is kept in the shared
 * SearchScroll object across screen instances and is restored only when the saved query equals the
 * current one.
 */
package com.ixlevo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EventSearchScreen(feed: ManagedFeed, spanish: Boolean, now: Instant, query: String, onQuery: (String) -> Unit, onOpen: (String, String?) -> Unit, visibility: EventVisibility? = null, savedOnDay: ((Event, String?) -> Boolean)? = null, onClose: () -> Unit) {
    val palette = FgTheme.palette
    // The system back gesture calls onClose, just as the on-screen back button does.
    BackHandler(onBack = onClose)
    val today = fresnoToday(now)
    val day = today.toString()
    val minute = now.epochSecond / 60
    // The key changes at most once per minute as now advances. For example, epoch seconds 120
    // through 179 all give minute 2. A null visibility counts as revision 0.
    val key = "$day|$minute|${visibility?.revision ?: 0}"
    // The snapshot stores the feed, the visibility and the minute it was built for. The next line
    // can then hand current() the live inputs to pick the index that applies.
    val snapshot by produceState<SearchIndexSnapshot?>(null, FeedIdentity(feed), key, visibility) { value = withContext(Dispatchers.Default) { buildEventIndex(feed, now, visibility) }.let { SearchIndexSnapshot(feed, visibility, now.epochSecond / 60, it) } }
    val index = snapshot?.current(feed, visibility, minute)
    // The parsed words only choose between the help text and the result count, and decide whether
    // the empty state is shown.
    val words = remember(query) { EventSearch.queryWords(query) }
    // Results stay empty while no index is available.
    val results = remember(index, query, spanish, now) { index?.let { EventSearch.search(it, query, spanish, now) }.orEmpty() }
    // This set is recomputed on every composition rather than remembered. When savedOnDay is null,
    // the set is empty.
    val saved = results.filter { savedOnDay?.invoke(it.event, it.day) == true }.mapTo(HashSet()) { it.event.id }
    // Each result's day is paired with its event. The rows are remembered against the results, the
    // language, the day and the minute.
    val rows = remember(results, spanish, today, minute) { EventRowsModel.dated(results.map { it.day to it.event }, { false }, today, now, spanish, "search", "search-day-") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current
    // The field takes focus only on first entry and only when the query is empty, so coming back
    // to an existing query does not raise the keyboard.
    LaunchedEffect(Unit) { if (query.isEmpty()) focus.requestFocus() }
    // The saved index and offset are reused only for the same query. Any other query starts at the
    // top.
    val listState = rememberLazyListState(if (SearchScroll.query == query) SearchScroll.first else 0, if (SearchScroll.query == query) SearchScroll.offset else 0)
    // This keeps the latest query readable from onDispose, which would otherwise see the value
    // captured when the effect started.
    val latestQuery by rememberUpdatedState(query)
    LaunchedEffect(query) {
        // On first entry with a matching saved query, this check is false, so the restored
        // position is kept. Every later change to the query records the new query and jumps to the
        // first item.
        if (SearchScroll.query != query) {
            SearchScroll.query = query
            listState.scrollToItem(0)
        }
    }
    // The query and scroll position are written back when the list state leaves composition, and
    // are read when the screen is next built.
    DisposableEffect(listState) { onDispose { SearchScroll.query = latestQuery; SearchScroll.first = listState.firstVisibleItemIndex; SearchScroll.offset = listState.firstVisibleItemScrollOffset } }
    Column(Modifier.fillMaxSize().background(palette.background).paperGrain()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp).height(44.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val back = EventRowsText.back(spanish)
            Box(Modifier.size(44.dp).testTag("search-back").fgPressable(onClick = onClose).semantics { contentDescription = back }, contentAlignment = Alignment.Center) { FgIcon(FgIcons.chevronLeft, null, tint = palette.accent) }
            val shape = FgContinuousShape(10.dp)
            Box(Modifier.weight(1f).height(44.dp).clip(shape).background(palette.controlSurface).fgStroke(shape, palette.rule, 1.dp, FgStroke.Inside)) {
                Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FgIcon(FgIcons.search, null, tint = palette.muted)
                    val label = EventRowsText.searchField(spanish)
                    // Input is cut to 100 characters before it reaches onQuery. The search key
                    // only hides the keyboard and clears focus, because results already follow
                    // every edit.
                    BasicTextField(query, { onQuery(it.take(100)) }, Modifier.weight(1f).focusRequester(focus).testTag("search-field").semantics { contentDescription = label }, textStyle = FgType.body17.copy(color = palette.ink), singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Text, imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); manager.clearFocus() }), cursorBrush = SolidColor(palette.accent)) { inner ->
                        Box(contentAlignment = Alignment.CenterStart) { if (query.isEmpty()) Text(EventRowsText.searchPlaceholder(spanish), color = palette.muted, maxLines = 1, style = FgType.body17); inner() }
                    }
                    if (query.isNotEmpty()) {
                        val clear = EventRowsText.clearSearch(spanish)
                        // Clearing empties the query and puts focus back in the field, ready for
                        // new typing.
                        Box(Modifier.size(44.dp).testTag("search-clear").fgPressable({ onQuery(""); focus.requestFocus() }).semantics { contentDescription = clear }, contentAlignment = Alignment.Center) { FgIcon(FgIcons.clear, null, tint = palette.muted) }
                    } else Box(Modifier.size(4.dp, 44.dp))
                }
            }
        }
        // The order matters. The preparing text wins while the index is missing, the help text
        // shows for a query with no words, and only then is the count shown.
        val count = when {
            index == null -> EventRowsText.preparing(spanish)
            words.isEmpty() -> EventRowsText.searchHelp(spanish)
            else -> EventRowsText.resultCount(results.size, spanish)
        }
        // The polite live region lets accessibility services announce changes to the status text
        // without interrupting.
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp).semantics { liveRegion = LiveRegionMode.Polite }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (index == null) FgActivityIndicator(palette.muted, size = 14.dp)
            Text(count, color = palette.muted, style = FgType.body13)
        }
        LazyColumn(Modifier.fillMaxSize().testTag("search-results"), state = listState, contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp)) {
            // The empty state needs a ready index, at least one query word and zero results, so it
            // never shows while the index is still being built.
            if (index != null && words.isNotEmpty() && results.isEmpty()) item("empty") {
                // Whitespace is trimmed and runs of it are collapsed before display. For example,
                // "  jazz   night " becomes "jazz night".
                val cleanQuery = query.trim().replace(Regex("\\s+"), " ")
                Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(EventRowsText.noResults(cleanQuery, spanish), Modifier.semantics { heading() }, color = palette.ink, style = FgType.dayTitle)
                    Text(EventRowsText.noResultsHelp(spanish), color = palette.secondaryInk, style = FgType.body15)
                }
            }
            // Rows are keyed by row.key, and the class name serves as the content type. Opening an
            // event passes the row's origin day, or today's date string when it has none. The
            // other callbacks do nothing here.
            for (row in rows) item(row.key, row::class.simpleName) { TimelineItem(row, spanish, saved, { _, _ -> null }, {}, { id, originDay -> onOpen(id, originDay ?: day) }, {}, {}) }
        }
    }
}
