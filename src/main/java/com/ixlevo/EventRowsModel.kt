package com.ixlevo

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/**
 * Assembles the rows of a near-me list: picks the list mode for a day and builds its headers,
 * cards, sections, now line and footer. Every function here is pure; [build] keeps the last
 * result and returns it again while its inputs stay equal.
 */
internal object EventRowsModel {
    /** The memoized result of [build]: which shape the window took, and its drawn rows. */
    data class Built(val mode: ListMode, val items: List<RowItem>)

    /**
     * The inputs [buildFresh] depends on. [minute] is `now` truncated to whole minutes, so calls
     * within the same minute with otherwise equal inputs share a key.
     */
    private class MemoKey(
        val rows: NearMeRows<Pair<String, Event>>,
        val railGroups: List<RailGroup>,
        val dayKey: String,
        val today: LocalDate,
        val allUpcoming: Boolean,
        val spanish: Boolean,
        val showsEnded: Boolean,
        val feed: ManagedFeed,
        val minute: Long,
        val planNow: Int?,
        val later: NextLines.Later?,
    ) {
        // [feed] and [later] compare by identity, the rest by value; the cheap checks come first.
        override fun equals(other: Any?): Boolean = other is MemoKey && feed === other.feed &&
            later === other.later && minute == other.minute && dayKey == other.dayKey &&
            today == other.today && allUpcoming == other.allUpcoming &&
            spanish == other.spanish && showsEnded == other.showsEnded &&
            planNow == other.planNow && rows == other.rows && railGroups == other.railGroups

        /**
         * Only dayKey and minute are hashed, and equals also requires both to match, so equal keys
         * always hash equally while the costly row lists stay out of the hash.
         */
        override fun hashCode(): Int = dayKey.hashCode() * 31 + minute.hashCode()
    }

    /**
     * The key and its result are stored as one pair, so a reader never sees one call's key with
     * another call's result; concurrent callers may still each rebuild.
     */
    @Volatile
    private var memo: Pair<MemoKey, Built>? = null

    /**
     * The whole row assembly, memoized on the inputs that change it: a call whose key equals the
     * last one returns the last result instead of rebuilding.
     */
    fun build(
        rows: NearMeRows<Pair<String, Event>>,
        railGroups: List<RailGroup>,
        dayKey: String,
        today: LocalDate,
        allUpcoming: Boolean,
        now: Instant,
        spanish: Boolean,
        showsEnded: Boolean,
        feed: ManagedFeed,
        planNow: Int?,
        later: NextLines.Later?,
    ): Built {
        // The minute bucket is epochSecond / 60, so 119 s and 60 s share bucket 1. Within a bucket
        // the result built with the first `now` is returned for later calls.
        val key = MemoKey(
            rows, railGroups, dayKey, today, allUpcoming, spanish,
            showsEnded, feed, now.epochSecond / 60, planNow, later,
        )
        // The return leaves build itself, not just the lambda.
        memo?.let { (prevKey, prevBuilt) -> if (prevKey == key) return prevBuilt }
        val built = buildFresh(rows, railGroups, dayKey, today, allUpcoming, now, spanish, showsEnded, planNow, later)
        memo = key to built
        return built
    }

    fun buildFresh(
        rows: NearMeRows<Pair<String, Event>>,
        railGroups: List<RailGroup>,
        dayKey: String,
        today: LocalDate,
        allUpcoming: Boolean,
        now: Instant,
        spanish: Boolean,
        showsEnded: Boolean,
        planNow: Int?,
        later: NextLines.Later?,
    ): Built {
        val mode = mode(rows, dayKey, today, allUpcoming, planNow)
        val items = when (mode) {
            ListMode.EMPTY -> listOf(EmptyItem)
            ListMode.NOTHING -> emptyList()
            // Rows with no day are dropped from the dated list.
            ListMode.DATED -> dated(
                rows.rows.mapNotNull { (day, event) -> day?.let { it to event } },
                { rows.isFarther(it.first to it.second) }, today, now, spanish, "row", "rail-day-",
            )
            ListMode.TODAY_RAIL -> todayRail(rows, railGroups, dayKey, spanish, showsEnded)
            ListMode.CLOCK_RAIL -> clockRail(rows, dayKey, now, spanish, planNow)
            ListMode.LEDGER -> ledger(rows, dayKey, today, now, spanish, later)
        }
        return Built(mode, items)
    }

    /**
     * Order matters: total == 0 gives EMPTY before an empty visible list gives NOTHING, and
     * allUpcoming wins over any day comparison.
     */
    fun mode(
        rows: NearMeRows<*>,
        dayKey: String,
        today: LocalDate,
        allUpcoming: Boolean,
        planNow: Int?,
    ): ListMode = when {
        rows.total == 0 -> ListMode.EMPTY
        rows.rows.isEmpty() -> ListMode.NOTHING
        allUpcoming -> ListMode.DATED
        // Today goes to the clock rail only when a plan time is given.
        dayKey == today.toString() -> if (planNow != null) ListMode.CLOCK_RAIL else ListMode.TODAY_RAIL
        // dayKey is compared as text, which matches date order for ISO yyyy-MM-dd keys. A later
        // day gets the clock rail, and an earlier one falls through to the ledger.
        dayKey > today.toString() -> ListMode.CLOCK_RAIL
        else -> ListMode.LEDGER
    }

    fun dated(
        pairs: List<Pair<String, Event>>,
        farther: (Pair<String, Event>) -> Boolean,
        today: LocalDate,
        now: Instant,
        spanish: Boolean,
        keyPrefix: String,
        sectionPrefix: String,
    ): List<RowItem> {
        val items = ArrayList<RowItem>()
        // groupBy keeps days in first-appearance order. Cards keep the order of pairs, while slots
        // are computed from the listing-sorted events and matched back by id.
        pairs.groupBy { it.first }.forEach { (dayKey, dayPairs) ->
            val day = runCatching { LocalDate.parse(dayKey) }.getOrNull()
            val slots = ListingSlot.slots(dayPairs.map { it.second }.sortedWith(TodayRail.listingOrder), dayKey, spanish, now)
            val bySlot = slots.associateBy { it.id }
            items += SectionItem(
                key = "$sectionPrefix$dayKey", tagKey = "day-$dayKey",
                text = day?.let { EventRowsText.dayHeader(it, today, spanish) } ?: dayKey,
                heading = true, topGap = if (items.isEmpty()) 0 else EventRowsModel.SECTION_ABOVE,
            )
            dayPairs.forEachIndexed { indexInDay, pair ->
                val slot = bySlot[pair.second.id]
                // A carried-in row shows an empty time. A row with neither a start nor a
                // carried-in slot shows "—", which spokenLabel leaves out.
                val time = when {
                    slot?.start != null -> TimeText.clock(slot.start, spanish)
                    slot?.continuesFrom != null -> ""
                    else -> "—"
                }
                items += CardItem(
                    day = dayKey, event = pair.second,
                    note = when {
                        // The carried-in note applies only when there is no start. The until note
                        // needs both start and end.
                        slot?.start == null && slot?.continuesFrom != null -> TimeText.carried(slot, spanish)
                        slot?.end != null && slot.start != null -> TimeText.till(slot.end, slot.endDayLabel, spanish)
                        else -> ""
                    },
                    time = time,
                    next = null,
                    schedule = scheduleNote(pair.second, spanish),
                    quiet = false,
                    grayed = false,
                    farther = farther(pair),
                    inset = 0, keyPrefix = keyPrefix,
                    topGap = if (indexInDay == 0) SECTION_BELOW else ROW_SPACING,
                )
            }
        }
        return items
    }

    /** Today's rail, built from the given groups; the ended group folds unless [showsEnded]. */
    private fun todayRail(
        rows: NearMeRows<Pair<String, Event>>,
        groups: List<RailGroup>,
        dayKey: String,
        spanish: Boolean,
        showsEnded: Boolean,
    ): List<RowItem> {
        val pairById = rows.rows.associateBy { it.second.id }
        val items = ArrayList<RowItem>()
        groups.forEach { group ->
            items += HeaderItem(
                group = group, dot = dot(group.kind),
                topGap = if (items.isEmpty()) 0 else GROUP_SPACING,
            )
            // A folded ended group shows only its row count, and its cards are not built.
            if (group.kind == RailGroup.Kind.EARLIER_ENDED && !showsEnded) {
                items += FoldItem(group.rows.size)
            } else {
                items += groupRows(
                    group, dayKey, pairById, spanish,
                    quiet = { it.isPast }, farther = rows::isFarther,
                )
            }
        }
        items += FooterItem(EventRowsText.footerTonight(spanish))
        return withLine(items)
    }

    /** One group's cards: the row's note, the starts-together bracket, placement. */
    private fun groupRows(
        group: RailGroup,
        day: String,
        byId: Map<String, Pair<String, Event>>,
        spanish: Boolean,
        quiet: (RailRow) -> Boolean,
        farther: (Pair<String, Event>) -> Boolean,
    ): List<CardItem> {
        // Rows whose id is not among the list's rows are skipped. The bracket positions below use
        // this filtered list, so its last card is the one marked LAST.
        val pairs = group.rows.mapNotNull { row -> byId[row.id]?.let { row to it } }
        // A shared start brackets only two or more cards. Bracketed cards indent 14 + 40 = 54, and
        // other cards indent 40.
        val bracketed = group.sharesStart && pairs.size > 1
        return pairs.mapIndexed { indexInGroup, (row, pair) ->
            CardItem(
                day = day, event = pair.second, note = row.note,
                time = null, next = null, schedule = scheduleNote(pair.second, spanish),
                quiet = quiet(row), grayed = false, farther = farther(pair),
                inset = if (bracketed) BRACKET_INSET + GUTTER else GUTTER,
                topGap = if (indexInGroup == 0) 0 else ROW_SPACING,
                decor = Decor(
                    bracket = when {
                        !bracketed -> null
                        indexInGroup == 0 -> BracketPart.FIRST
                        indexInGroup == pairs.lastIndex -> BracketPart.LAST
                        else -> BracketPart.MIDDLE
                    },
                ),
            )
        }
    }

    /**
     * The clock rail's groups: carried-in rows first, then one group per start time, then rows
     * with no time. A row whose end is at or before [now] reads as ended.
     */
    fun clockRailGroups(
        slots: List<ListingSlot>,
        now: Int?,
        spanish: Boolean,
    ): List<RailGroup> {
        val groups = ArrayList<RailGroup>()
        // A carried-in row is one with no start but a continuesFrom. Untimed rows are those with
        // neither.
        val continuing = slots.filter { it.start == null && it.continuesFrom != null }.sortedBy { it.order }
        if (continuing.isNotEmpty()) {
            groups += RailGroup(
                RailGroup.Kind.CONTINUING, null,
                continuing.map { slot ->
                    RailRow(
                        slot,
                        slot.end
                            ?.takeIf { end -> now != null && end <= now }
                            ?.let { end ->
                                "${TimeText.from(slot, spanish)} · ${EventRowsText.ended(end, spanish)}"
                            } ?: TimeText.carried(slot, spanish),
                        slot.end?.let { end -> now != null && end <= now } == true,
                    )
                },
                EventRowsText.continuing(spanish),
                continuing.size.toString(),
                null,
            )
        }
        // groupBy keeps the sorted start order, so groups run earliest first with each group's
        // rows in order.
        slots.filter { it.start != null }
            .sortedWith(compareBy({ it.start }, { it.order }))
            .groupBy { it.start!! }
            .forEach { (start, atStart) ->
                groups += RailGroup(
                    RailGroup.Kind.CLOCK, start,
                    atStart.map { slot ->
                        RailRow(
                            slot,
                            slot.end?.let { end ->
                                when {
                                    // An end equal to now already counts as ended. With end 1200
                                    // and now 1200, the row reads as ended.
                                    now != null && end <= now -> EventRowsText.ended(end, spanish)
                                    else -> TimeText.till(end, slot.endDayLabel, spanish)
                                }
                            } ?: "",
                            // Without an end, a slot counts as lasting an hour from its start.
                            now != null && (slot.end ?: (start + 60)) <= now,
                        )
                    },
                    TimeText.clock(start, spanish),
                    if (atStart.size > 1) EventRowsText.atOnce(atStart.size, spanish) else "",
                    null,
                )
            }
        // Untimed rows always form the last group and never count as ended.
        val noTime = slots.filter { it.start == null && it.continuesFrom == null }.sortedBy { it.order }
        if (noTime.isNotEmpty()) {
            groups += RailGroup(
                RailGroup.Kind.NO_TIME, null, noTime.map { RailRow(it, "", false) },
                EventRowsText.noTime(spanish), noTime.size.toString(), null,
            )
        }
        return groups
    }

    /** The chronological rail: the planned now line woven in before the first later group, or appended at the end. */
    private fun clockRail(
        rows: NearMeRows<Pair<String, Event>>,
        dayKey: String,
        now: Instant,
        spanish: Boolean,
        planNow: Int?,
    ): List<RowItem> {
        val pairById = rows.rows.associateBy { it.second.id }
        val groups = clockRailGroups(
            slots = ListingSlot.slots(rows.rows.map { it.second }.sortedWith(TodayRail.listingOrder), dayKey, spanish, now),
            now = planNow, spanish = spanish,
        )
        val items = ArrayList<RowItem>()
        var placedLine = planNow == null // without a plan time there is no now line to place
        // The line goes before the first non-continuing group that starts after planNow. With
        // groups at 1080 and 1200 and planNow 1140, it sits between them. The untimed group has no
        // start, counts as Int.MAX_VALUE, and so is always after the line.
        groups.forEach { group ->
            if (!placedLine && planNow != null && group.kind != RailGroup.Kind.CONTINUING &&
                (group.start ?: Int.MAX_VALUE) > planNow
            ) {
                items += NowItem(planNow, if (items.isEmpty()) 0 else GROUP_SPACING)
                placedLine = true
            }
            items += HeaderItem(
                group = group, dot = dot(group.kind),
                topGap = if (items.isEmpty()) 0 else GROUP_SPACING,
            )
            items += groupRows(
                group, dayKey, pairById, spanish,
                quiet = { it.isPast }, farther = rows::isFarther,
            )
        }
        // When every group starts at or before planNow, the line goes at the end.
        if (!placedLine && planNow != null) {
            items += NowItem(planNow, if (items.isEmpty()) 0 else GROUP_SPACING)
        }
        // The day footer is shown only without a plan time and when the day key parses.
        val day = runCatching { LocalDate.parse(dayKey) }.getOrNull()
        items += FooterItem(
            if (planNow != null || day == null) EventRowsText.footerTonight(spanish)
            else EventRowsText.footerDay(day, spanish),
        )
        return withLine(items)
    }

    fun dot(kind: RailGroup.Kind): Dot = when (kind) {
        RailGroup.Kind.ON_NOW, RailGroup.Kind.STARTED -> Dot.FILLED
        RailGroup.Kind.UPCOMING, RailGroup.Kind.CLOCK, RailGroup.Kind.CONTINUING -> Dot.OPEN
        RailGroup.Kind.NO_TIME, RailGroup.Kind.EARLIER_STARTED, RailGroup.Kind.EARLIER_ENDED -> Dot.QUIET
    }

    /**
     * A past day as a stamped ledger: timed rows, then carried-in and untimed sections, each card
     * with its later-line when [later] is given.
     */
    private fun ledger(
        rows: NearMeRows<Pair<String, Event>>,
        dayKey: String,
        today: LocalDate,
        now: Instant,
        spanish: Boolean,
        later: NextLines.Later?,
    ): List<RowItem> {
        val pairById = rows.rows.associateBy { it.second.id }
        val slots = ListingSlot.slots(rows.rows.map { it.second }, dayKey, spanish, now)
        val laterLines = later?.let { NextLines.lines(rows.rows.map { pair -> pair.second }, dayKey, it, today, spanish) }.orEmpty()
        val items = ArrayList<RowItem>()
        items += SectionItem(
            "rail-ledger-note", "ledger-note", EventRowsText.ledgerNote(spanish), heading = false,
        )
        // A slot whose id has no row is skipped without a card. Every ledger card is clipped and
        // carried.
        fun ledgerCard(slot: ListingSlot, time: String, note: String, topPadding: Int) {
            val pair = pairById[slot.id] ?: return
            items += CardItem(
                day = dayKey, event = pair.second, note = note, time = time,
                next = laterLines[slot.id], schedule = scheduleNote(pair.second, spanish),
                quiet = true, grayed = true,
                farther = rows.isFarther(pair), inset = 0,
                topGap = topPadding,
            )
        }
        // Timed rows first, then the carried-in section, then the untimed one.
        val carriedIn = slots.filter { it.start == null && it.continuesFrom != null }
        slots.filter { it.start != null }.sortedWith(compareBy({ it.start }, { it.order })).forEachIndexed { indexInGroup, slot ->
            ledgerCard(slot, TimeText.clock(slot.start ?: 0, spanish), "", if (indexInGroup == 0) SECTION_BELOW else ROW_SPACING)
        }
        if (carriedIn.isNotEmpty()) {
            items += SectionItem(
                "rail-section-continuing", "continuing",
                EventRowsText.ledgerContinuing(carriedIn.size, spanish), heading = true, topGap = SECTION_ABOVE,
            )
            carriedIn.forEachIndexed { indexInGroup, slot ->
                ledgerCard(slot, "", TimeText.carried(slot, spanish), if (indexInGroup == 0) SECTION_BELOW else ROW_SPACING)
            }
        }
        val noTime = slots.filter { it.start == null && it.continuesFrom == null }
        if (noTime.isNotEmpty()) {
            items += SectionItem(
                "rail-section-untimed", "untimed",
                EventRowsText.ledgerUntimed(noTime.size, spanish), heading = true, topGap = SECTION_ABOVE,
            )
            noTime.forEachIndexed { indexInGroup, slot ->
                ledgerCard(slot, "—", "", if (indexInGroup == 0) SECTION_BELOW else ROW_SPACING)
            }
        }
        // The ledger has no headers or now lines, so it is returned without withLine.
        items += FooterItem(EventRowsText.footerPast(spanish))
        return items
    }

    /** Headers and now lines are the anchors; fewer than two means no line, otherwise it runs first..last. */
    fun withLine(items: List<RowItem>): List<RowItem> {
        // With anchors at 0 and 5, item 0 gets FROM_DOT, items 1 to 4 get FULL, and item 5 gets
        // TO_DOT. Items outside, such as a trailing footer, get NONE.
        val anchors = items.indices.filter { items[it] is HeaderItem || items[it] is NowItem }
        if (anchors.size < 2) {
            return items.map { setLine(it, LineSpan.NONE) }
        }
        val first = anchors.first()
        val last = anchors.last()
        return items.mapIndexed { index, item ->
            setLine(item, when {
                index == first -> LineSpan.FROM_DOT
                index == last -> LineSpan.TO_DOT
                index in (first + 1) until last -> LineSpan.FULL
                else -> LineSpan.NONE
            })
        }
    }

    /**
     * This when is exhaustive, so any new RowItem type must be handled here. EmptyItem has no
     * decor and is returned unchanged.
     */
    private fun setLine(item: RowItem, line: LineSpan): RowItem = when (item) {
        is HeaderItem -> item.copy(decor = item.decor.copy(line = line))
        is CardItem -> item.copy(decor = item.decor.copy(line = line))
        is FoldItem -> item.copy(decor = item.decor.copy(line = line))
        is SectionItem -> item.copy(decor = item.decor.copy(line = line))
        is FooterItem -> item.copy(decor = item.decor.copy(line = line))
        is NowItem -> item.copy(decor = item.decor.copy(line = line))
        EmptyItem -> item
    }

    /** A parsed doors time rendered as a clock time, or the raw text shown as posted if unparseable. */
    private fun scheduleNoteDoors(spanish: Boolean, raw: String): String {
        val minutes = ListingSlot.minutes(raw)
        // If the minutes parse but clock gives null, the raw text is shown as posted.
        val clock = if (minutes != null) TimeText.clock(minutes, spanish) ?: displayClock(raw, spanish) else displayClock(raw, spanish)
        return "${EventRowsText.doors(spanish)}$clock"
    }

    /**
     * A note about this row's schedule: the accuracy's time notice, or a doors line when the start
     * is unconfirmed or no start is listed and the review names no program time; null otherwise.
     */
    fun scheduleNote(event: Event, spanish: Boolean): String? {
        val accuracy = event.accuracy
        accuracy?.timeNotice?.let {
            // The notice is matched on its English text in both languages. An unconfirmed start is
            // replaced by the doors line, or by null when no doors time is listed.
            return if (it.english.startsWith("Start time unconfirmed")) {
                event.doorsTime?.let { doors -> scheduleNoteDoors(spanish, doors) }
            } else {
                it.text(spanish)
            }
        }
        // Any start time, start date, occurrence times or recurrence counts as confirmed, and then
        // no doors line is shown.
        val confirmed = event.startTime != null ||
            event.startDate != null ||
            accuracy?.occurrenceTimes != null ||
            event.recurrence != null
        return if (confirmed || event.doorsTime == null || namesProgramTime(event)) {
            null
        } else {
            scheduleNoteDoors(spanish, event.doorsTime)
        }
    }

    /**
     * The row's time note: the event's date text when no [day] is given; otherwise the slot's
     * start–end clock, its carried-in note, or empty.
     */
    fun defaultNote(event: Event, day: String?, now: Instant, spanish: Boolean): String = if (day == null) {
        // Without a day, the event's own date text is used, and no slot is computed.
        event.dateText(spanish, now)
    } else {
        val slot = ListingSlot.slots(listOf(event), day, spanish, now).firstOrNull()
        when {
            // The event may have no slot on that day, and then the note is empty.
            slot == null -> ""
            slot.start == null -> if (slot.continuesFrom != null) TimeText.carried(slot, spanish) else ""
            else -> TimeText.clock(slot.start, spanish) + (slot.end?.let { "–${TimeText.clock(it, spanish)}" } ?: "")
        }
    }

    /**
     * Each part of the review's time label between ";" is checked. "Doors 7pm; Show 8pm" names a
     * program time through "Show 8pm", while "Doors 7pm" alone does not. With no review or label
     * the result is false.
     */
    private fun namesProgramTime(event: Event): Boolean =
        event.review?.timeLabel?.english?.split(";")?.any { program ->
            val lowered = program.trim().lowercase(Locale.ROOT)
            !lowered.startsWith("doors") && lowered.any(Char::isDigit)
        } ?: false

    /** Venue, note and the optional nearby text, the non-empty ones joined by " · ". */
    fun secondLine(venue: String, note: String, nearby: String?): String =
        (listOf(venue, note) + listOfNotNull(nearby)).filter { it.isNotEmpty() }.joinToString(" · ")

    /** The part of [line] after the venue and its " · " separator. */
    fun secondLineTail(venue: String, line: String): String =
        if (venue.isEmpty()) line else line.drop(venue.length + 3)

    /** The schedule text plus, for a farther row, why it is farther; the non-empty ones joined. */
    fun value(
        schedule: String?, farther: Boolean, hasPlace: Boolean, spanish: Boolean,
    ): String {
        // A farther row with no place shows the location-not-listed text instead of the distance
        // text.
        val place = if (farther) {
            if (hasPlace) NearMeText.fartherThanAMile(spanish)
            else NearMeText.locationNotListed(spanish)
        } else null
        return listOfNotNull(schedule, place).filter { it.isNotEmpty() }.joinToString(", ")
    }

    /**
     * The spoken description of a row: title, venue, time and note, distance, category, next,
     * saved. A time of "—" is left out.
     */
    fun spokenLabel(
        title: String,
        venue: String,
        time: String?,
        note: String,
        distance: String?,
        category: Category,
        next: String?,
        saved: Boolean,
        spanish: Boolean,
    ): String = listOf(
        title, venue,
        listOfNotNull(time.takeIf { it != "—" }, note).filter { it.isNotEmpty() }.joinToString(", ")
            .ifEmpty { EventRowsText.timeNotListed(spanish) },
        distance.orEmpty(), category.fullName(spanish), next.orEmpty(),
        if (saved) EventRowsText.saved(spanish) else "",
    ).filter { it.isNotEmpty() }.joinToString(", ")

    const val GUTTER = 40

    /** Extra indent for rows inside a starts-together bracket. */
    const val BRACKET_INSET = 14

    const val GROUP_SPACING = 10
    const val SECTION_ABOVE = 10
    const val SECTION_BELOW = 6
    const val ROW_SPACING = 4

    /**
     * Sixty minutes, the same length the clock rail assumes for a timed slot with no end.
     */
    const val ASSUMED_LENGTH = 60

    const val FOOTER_ABOVE = 24
}
