/*
 * The settings sheet shows three pages in one LazyColumn: the root, licences, and billing notices.
 * A local page value chooses which items are emitted, and it also sets the sheet title and the
 * back action. Back steps from billing to licences to the root, and the root has no back. Software
 * notices load in the background and are split by BILLING_PREFIX: those without it are listed on
 * the licences page, and those with it are listed on the billing page. The private LazyListScope
 * helpers each add keyed items, so keys must stay unique within a page.
 */
package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * The settings sheet: language, support, about this data, event updates, licences and the
 * version, with the licence and billing notice pages behind it.
 */
@Composable
internal fun SettingsScreen(
    feed: FeedState,
    isFlag: Boolean,
    today: Instant,
    onFlagToggle: (Boolean) -> Unit,
    onRefreshFeed: () -> Unit,
    onAbout: () -> Unit,
    onSupport: () -> Unit,
    onCloseNative: () -> Unit,
    onCloseFestival: () -> Unit,
    onShowFestival: () -> Unit,
    onHiddenAndMuted: () -> Unit,
) {
    // isFlag is used directly as the Spanish switch for every text on the sheet.
    val spanish = isFlag
    // The page is held with remember, not rememberSaveable, so a recreated composition opens on
    // the root page again.
    var page by remember { mutableStateOf(SettingsPage.ROOT) }
    val context = LocalContext.current
    // The list starts empty and fills once loadSoftwareNotices returns. The load runs again if the
    // context changes.
    val notices by produceState(emptyList<SoftwareNotice>(), context) { value = loadSoftwareNotices(context) }
    NavSheet(
        paneTitle = SettingsText.title(spanish),
        title = when (page) {
            SettingsPage.ROOT -> SettingsText.title(spanish)
            SettingsPage.LICENSES -> SettingsText.licenses(spanish)
            SettingsPage.BILLING_NOTICES -> SettingsText.software(spanish)
        },
        doneLabel = SettingsText.done(spanish),
        onDone = onCloseNative,
        doneTag = FgTags.SETTINGS_DONE,
        onBack = when (page) {
            SettingsPage.ROOT -> null
            SettingsPage.LICENSES -> ({ page = SettingsPage.ROOT })
            SettingsPage.BILLING_NOTICES -> ({ page = SettingsPage.LICENSES })
        },
        backLabel = SettingsSheetText.back(spanish),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag(FgTags.SETTINGS_SCROLL),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Heading keys are built from their text, so two headings with the same text on one
            // page would clash as lazy-list keys.
            when (page) {
                SettingsPage.ROOT -> {
                    heading(SettingsText.yourApp(spanish))
                    item(key = "language") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(SettingsText.language(spanish), color = FgTheme.palette.ink, style = NavRowTitle)
                            // The selected index assumes English is option 0 and Spanish is option
                            // 1 in SettingsText.languages. A pick of 1 turns Spanish on, and any
                            // other pick turns it off.
                            FgSegmented(
                                options = SettingsText.languages,
                                selected = if (spanish) 1 else 0,
                                onSelect = { onFlagToggle(it == 1) },
                                modifier = Modifier.testTag(FgTags.SETTINGS_LANGUAGE),
                            )
                        }
                    }
                    row("support", FgTags.SETTINGS_SUPPORT, SettingsText.support(spanish), SettingsText.supportSubtitle(spanish), onSupport)
                    // The subtitle counts the events in the feed currently held, whatever source
                    // it came from.
                    row(
                        "about", FgTags.SETTINGS_ABOUT_DATA, SettingsText.aboutData(spanish),
                        SettingsText.aboutDataSubtitle(feed.feed.events.size, spanish), onAbout,
                    )
                    row("hidden-muted", FgTags.SETTINGS_HIDDEN_MUTED, MuteText.pageTitle(spanish), null, onHiddenAndMuted)
                    heading(SettingsText.eventUpdates(spanish))
                    // Only the title changes while a refresh runs; the row still calls
                    // onRefreshFeed when tapped.
                    row(
                        "refresh", FgTags.SETTINGS_REFRESH,
                        if (feed.refreshing) SettingsText.updating(spanish) else SettingsText.refreshEvents(spanish),
                        null, onRefreshFeed,
                    )
                    // The status text is built from the feed's source and error state, measured
                    // against today.
                    line("status", FgTags.SETTINGS_STATUS, sourceText(feed, spanish, today))
                    // The subtitle is one constant, used the same way in both languages.
                    row("licences", FgTags.SETTINGS_LICENCES, SettingsText.licenses(spanish), SettingsText.LICENSES_SUBTITLE) {
                        page = SettingsPage.LICENSES
                    }
                    line("version", FgTags.SETTINGS_VERSION, SettingsText.version(spanish))
                }
                SettingsPage.LICENSES -> {
                    heading(SettingsText.map(spanish))
                    line("maplibre", null, SettingsText.MAPLIBRE)
                    heading(SettingsText.software(spanish))
                    line("androidx", null, SettingsText.androidx(spanish))
                    // Licences shows the non-billing notices inline, and the billing notices sit
                    // one level deeper, behind the row below.
                    notices(notices.filterNot { it.id.startsWith(BILLING_PREFIX) })
                    row("billing", null, "Google Play Billing", null) { page = SettingsPage.BILLING_NOTICES }
                }
                // This page holds only the notices whose id starts with BILLING_PREFIX; there is
                // no heading.
                SettingsPage.BILLING_NOTICES -> notices(notices.filter { it.id.startsWith(BILLING_PREFIX) })
            }
        }
    }
}

/**
 * The key is "heading-" plus the text itself.
 */
private fun LazyListScope.heading(text: String) {
    item(key = "heading-$text") {
        Text(
            text,
            color = FgTheme.palette.secondaryInk,
            style = FgType.sectionHeading11,
            modifier = Modifier.padding(top = 12.dp).semantics { heading() },
        )
    }
}

/**
 * Each row is at least 44dp tall so it is big enough to tap. The test tag is added only when one
 * is given, and the press feedback dims the row.
 */
private fun LazyListScope.row(key: String, tag: String?, title: String, subtitle: String?, onClick: () -> Unit) {
    item(key = key) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .then(if (tag != null) Modifier.testTag(tag) else Modifier)
                .fgPressable(onClick = onClick, press = FgPress.Dim),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, color = FgTheme.palette.ink, style = NavRowTitle)
            if (subtitle != null) Text(subtitle, color = FgTheme.palette.secondaryInk, style = FgType.body15)
        }
    }
}

/**
 * A plain secondary-ink line with no click action; the tag is optional here too.
 */
private fun LazyListScope.line(key: String, tag: String?, text: String) {
    item(key = key) {
        Text(
            text,
            color = FgTheme.palette.secondaryInk,
            style = FgType.body15,
            modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
        )
    }
}

/**
 * Items are keyed by notice id, so the ids within one list must be unique.
 */
private fun LazyListScope.notices(list: List<SoftwareNotice>) {
    items(list, key = { it.id }) { notice ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(notice.title, color = FgTheme.palette.ink, style = NavRowTitle)
            Text(notice.text, color = FgTheme.palette.secondaryInk, style = FgType.caption12)
        }
    }
}
