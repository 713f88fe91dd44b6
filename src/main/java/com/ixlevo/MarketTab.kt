/*
 * Shows the market list and opens a listing or shop detail dialog over it, keeping a local copy of
 * the repository's state. The repository pushes each new state through an observer, and refreshes
 * run on the IO dispatcher both on lifecycle resume and from user actions. Saved keys come from a
 * store, and each toggle replaces them with the set the store returns. Open dialog ids are kept
 * with rememberSaveable and cleared once their item leaves the state. A separate helper builds the
 * near-me model from a handle.
 */
package com.ixlevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Market tab: the market list plus the listing and shop detail dialogs opened from it.
 */
@Composable
fun MarketTab(
    repository: MarketRepository,
    spanish: Boolean,
    nearMe: MarketNearMe,
    modifier: Modifier = Modifier,
    now: () -> Instant = Instant::now,
    displayedDay: LocalDate? = null,
    config: MarketRemoteConfig = MarketRemoteConfig.established,
    savedStore: MarketSavedStore? = null,
    refreshOnEntry: Boolean = true,
    onListVisibleChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on savedStore, so passing a different store rebuilds this; with null, a store is built
    // from the current context.
    val store = remember(savedStore) {
        savedStore ?: MarketSavedStore.of(context)
    }
    // Read once as the starting value; later states arrive only through the observer below.
    var state by remember { mutableStateOf(repository.state) }
    var savedKeys by remember { mutableStateOf(store.load()) }
    var openListingId by rememberSaveable { mutableStateOf<String?>(null) }
    var openShopId by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    DisposableEffect(repository) {
        // Each pushed state is written from a coroutine in the composition's scope, not directly
        // inside the repository callback.
        val observer: (MarketState) -> Unit = { next -> scope.launch { state = next } }
        repository.observe(observer)
        // Unregisters the same lambda instance that was registered, so a new repository key swaps
        // observers cleanly.
        onDispose { repository.stopObserving(observer) }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on refreshOnEntry because the observer captures it. A lifecycle already resumed
    // replays ON_RESUME to a newly added observer, so a refresh also fires on first entry.
    DisposableEffect(lifecycle, refreshOnEntry) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && refreshOnEntry) {
                scope.launch {
                    withContext(Dispatchers.IO) { repository.refreshAll() }
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Evaluated once per composition so the screen, the listing filter and the shop detail all
    // judge against the same instant.
    val instant = now()
    // With no displayedDay given, the day comes from fresnoToday of that same instant.
    val activeDay = displayedDay ?: fresnoToday(instant)
    MarketScreen(
        state = state,
        now = instant,
        spanish = spanish,
        saved = savedKeys,
        onToggleSaved = { key -> savedKeys = store.toggle(key) },
        nearMe = nearMe,
        onRefresh = { scope.launch { withContext(Dispatchers.IO) { repository.refreshAll() } } },
        onRetryCatalog = { scope.launch { withContext(Dispatchers.IO) { repository.refreshCatalog() } } },
        onRetryShops = { scope.launch { withContext(Dispatchers.IO) { repository.refreshShops() } } },
        onOpen = { item ->
            if (item.shop != null) openShopId = item.shop.id
            else openListingId = item.listing.id
        },
        addBusinessUrl = config.websiteUrl("/manage/business/"),
        modifier = modifier,
        displayedDay = activeDay,
    )

    // A saved selection only reopens while its source is still in the state
    // and, for listings, still valid at any time of day.
    val selectedListing = openListingId?.let { id ->
        state.listings.firstOrNull {
            // Checking with ANYTIME means an open listing that is no longer valid at the instant
            // closes even though its id is still present.
            it.id == id && MarketRules.includes(it, instant, MarketPeriod.ANYTIME)
        }
    }
    val selectedShop = openShopId?.let { id -> state.shops.firstOrNull { it.id == id } }
    // Example: listing "a" is open, a refresh removes it, so the lookup yields null and this is
    // true; the effect then clears the id so it will not reopen if "a" comes back.
    val selectedListingRequestedGone = openListingId != null && selectedListing == null
    val selectedShopRequestedGone = openShopId != null && selectedShop == null
    // The ids are cleared in an effect, not while composing, and it only reruns when either flag
    // changes.
    LaunchedEffect(selectedListingRequestedGone, selectedShopRequestedGone) {
        if (selectedListingRequestedGone) openListingId = null
        if (selectedShopRequestedGone) openShopId = null
    }
    // Tells the caller whether the list is covered by a detail dialog.
    MarketListVisibility(
        covered = selectedListing != null || selectedShop != null,
        onListVisibleChange = onListVisibleChange,
    )
    // The saved key is the listing id prefixed with "market:", and the same string is used both
    // for the check and for the toggle.
    selectedListing?.let { selected ->
        MarketListingDetail(
            listing = selected,
            saved = savedKeys.contains("market:${selected.id}"),
            onToggleSaved = { savedKeys = store.toggle("market:${selected.id}") },
            spanish = spanish,
            onDismiss = { openListingId = null },
        )
    }
    // Opens with the shop from the current state as its initial value; fuller details are fetched
    // through load on the IO dispatcher.
    selectedShop?.let { selected ->
        MarketShopDetail(
            initial = selected,
            now = instant,
            displayedDay = activeDay,
            spanish = spanish,
            config = config,
            load = { id -> withContext(Dispatchers.IO) { repository.shopDetail(id) } },
            onDismiss = { openShopId = null },
        )
    }
}

/**
 * Reports the list as visible while it is not covered, and as hidden once this leaves the composition.
 */
@Composable
private fun MarketListVisibility(
    covered: Boolean,
    onListVisibleChange: (Boolean) -> Unit,
) {
    // Holds the newest callback, so the effects below, which do not restart when it changes, still
    // call the current one.
    val updatedCallback = rememberUpdatedState(onListVisibleChange)
    LaunchedEffect(covered) {
        // Runs on the first composition and on each change of covered, reporting the list as
        // visible exactly when no dialog covers it.
        updatedCallback.value(!covered)
    }
    DisposableEffect(Unit) {
        onDispose { updatedCallback.value(false) }
    }
}

fun marketNearMe(handle: NearMeHandle, spanish: Boolean): MarketNearMe {
    val state = handle.state
    val label = when {
        // Disabled takes precedence, so a handle that is still locating but disabled shows the off
        // label.
        !state.enabled -> NearMeText.buttonOff(spanish)
        state.locating -> NearMeText.buttonLocating(spanish)
        else -> NearMeText.buttonOn(spanish)
    }
    return MarketNearMe(state.enabled, handle.center, label, handle::toggle)
}
