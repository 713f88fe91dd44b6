/*
 * Turns a day key and the active filters into a section title, tone and subtitle, then draws them
 * as a heading row with an options menu. sectionTitle classifies the day by its signed distance
 * from today and chooses the subtitle from whichever filter wins. SectionHeader colours the title
 * by that tone and keeps the menu's open state locally, opening it on press and clearing it on
 * dismiss.
 */
package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal fun sectionTitle(
  dayKey: String,
  today: LocalDate,
  allUpcoming: Boolean,
  category: Category?,
  shown: Int,
  total: Int,
  nearMeLabel: String?,
  mapOpen: Boolean,
  spanish: Boolean,
): SectionTitle {
  // A key that fails to parse falls back to today, so a bad key gives the Today title (diff 0)
  // unless allUpcoming is set.
  val date = runCatching { LocalDate.parse(dayKey) }.getOrDefault(today)
  // This is a signed day count, negative for past days; a key five days ahead gives 5.
  val diff = ChronoUnit.DAYS.between(today, date)
  // Branch order matters: allUpcoming overrides any date. The ranges are inclusive, so 5 picks
  // weekday, 10 picks nextWeek, and 14 or -1 fall to farDay, where a negative diff gives the PAST
  // tone.
  val (title, tone) = when {
    allUpcoming -> SectionText.rangeTitle(spanish) to TitleTone.RANGE
    diff == 0L -> SectionText.today(spanish) to TitleTone.TODAY
    diff == 1L -> SectionText.tomorrow(date, spanish) to TitleTone.FUTURE
    diff in 2..6 -> SectionText.weekday(date, spanish) to TitleTone.FUTURE
    diff in 7..13 -> SectionText.nextWeek(date, spanish) to TitleTone.FUTURE
    else -> SectionText.farDay(date, spanish) to if (diff < 0) TitleTone.PAST else TitleTone.FUTURE
  }
  // Only the presence of the near-me label is used, and it is ignored while the map is open.
  val nearActive = nearMeLabel != null && !mapOpen
  val categoryLabel = category?.fullName(spanish)
  // Subtitle precedence runs near-me filter, then category, then the range subtitle, then the
  // plain date.
  val subtitle = when {
    // listOfNotNull drops a missing category, so without one the subtitle is only the filter line
    // and has no separator.
    nearActive -> listOfNotNull(categoryLabel, NearMeText.filterLine(shown, total, spanish)).joinToString(" · ")
    categoryLabel != null -> "$categoryLabel · ${SectionText.count(shown, total, spanish)}"
    allUpcoming -> SectionText.rangeSubtitle(spanish)
    else -> SectionText.date(date, spanish)
  }
  return SectionTitle(title, tone, subtitle)
}

/** Day heading with an optional subtitle and an options menu: search the directory, jump to a date, see the
 *  full upcoming list, or read the about-the-data sheet. The menu icon is tinted [FgPalette.ink] and sits in a
 *  44dp tap target; the glyph scales up under "larger text". */
@Composable
fun SectionHeader(
  title: SectionTitle,
  spanish: Boolean,
  actions: SectionMenuActions,
  modifier: Modifier = Modifier,
) {
  val t = FgTheme.palette
  val large = fgAccessibilitySize()
  // Menu visibility lives only in this remembered flag.
  var menuOpen by remember { mutableStateOf(false) }
  Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // The accent colour marks today and muted marks past days, while future and range titles
      // share the ink colour.
      val titleColor = when (title.tone) {
        TitleTone.TODAY -> t.accent
        TitleTone.PAST -> t.muted
        TitleTone.FUTURE, TitleTone.RANGE -> t.ink
      }
      Text(
        text = title.title,
        style = FgType.dayTitle,
        color = titleColor,
        maxLines = if (large) Int.MAX_VALUE else 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
          .testTag("selected-day-title")
          .semantics { heading() },
      )
      // An empty subtitle skips the second Text, so no blank spaced line appears under the title.
      if (title.subtitle.isNotEmpty()) {
        Text(
          text = title.subtitle,
          style = FgType.body13,
          color = t.muted,
          modifier = Modifier.testTag("filter-title"),
        )
      }
    }
    // The tap target stays 44dp either way; only the glyph inside changes size.
    val actionsSize = if (large) fgScaled(24.dp, 44.dp) else 24.dp
    // The menu button and each of its four items carry their own test tag.
    Box(modifier = Modifier.size(44.dp)) {
      Box(
        modifier = Modifier
          .matchParentSize()
          .testTag("discovery-tools")
          .fgPressable(onClick = { menuOpen = true }, press = FgPress.Dim)
          .semantics { contentDescription = SectionText.options(spanish) },
        contentAlignment = Alignment.Center,
      ) {
        // The icon has no description of its own because the pressable box above already announces
        // the options label.
        FgIcon(FgIcons.moreCircle, null, Modifier.size(actionsSize), t.ink)
      }
      FgMenu(expanded = menuOpen, onDismiss = { menuOpen = false }) {
        item(SectionText.search(spanish), FgIcons.search, tag = "discovery-tools-search", onClick = actions.onSearch)
        item(SectionText.chooseDate(spanish), FgIcons.calendar, tag = "discovery-tools-choose-date", onClick = actions.onChooseDate)
        item(SectionText.allUpcoming(spanish), FgIcons.list, tag = "discovery-tools-all-upcoming", onClick = actions.onAllUpcoming)
        item(SectionText.aboutData(spanish), FgIcons.info, tag = "discovery-tools-about-data", onClick = actions.onAboutData)
      }
    }
  }
}
