/*
 * Holds the map's restyling as plain data: lists of MapStyleOverride entries, each pairing layer
 * ids of the base style with the properties to write to them. Layer ids are gathered into named
 * groups, and casing groups are derived from fill groups by a "_casing" suffix, so both modes
 * target the same sets. forMode puts the shared list before the light or dark one, and land reads
 * the background colour back out of a mode list. Every key written here appears in ALLOWED_KEYS,
 * and line-width values are lists of (zoom, width) pairs rather than single numbers.
 */
package com.ixlevo

/**
 * The map's palette and layer overrides as data: for each mode, which layers of the
 * OpenFreeMap base style are restyled or hidden, and the properties written to them.
 */
object MapStyleTable {
    const val BASE = "openfreemap-liberty"

    const val LINE_WIDTH_BASE = 1.2f

    // The style properties an override may write.
    val ALLOWED_KEYS =
        setOf(
            "background-color",
            "fill-color",
            "fill-opacity",
            "fill-outline-color",
            "line-color",
            "line-opacity",
            "text-color",
            "text-halo-color",
            "text-halo-width",
            "text-font",
            "text-size",
            "text-transform",
            "visibility",
            "maxzoom",
            "line-width",
        )

    /**
     * One map is reused by every override that hides layers, both in the shared list and in dark's
     * landcover_sand entry; it sets only visibility.
     */
    private val hidden = mapOf<String, Any>("visibility" to "none")

    /**
     * Minor, service/track and path/pedestrian lines in their road, tunnel and bridge variants; in
     * each mode they receive the same line colour as minorCasings, so fill and casing get one
     * colour.
     */
    private val minorFills =
        arrayOf(
            "road_minor",
            "road_service_track",
            "road_path_pedestrian",
            "tunnel_minor",
            "tunnel_service_track",
            "tunnel_path_pedestrian",
            "bridge_street",
            "bridge_service_track",
            "bridge_path_pedestrian",
        )

    /**
     * Written out rather than derived, because these names do not pair with minorFills by suffix:
     * tunnel_street_casing has no tunnel_street fill here, and road_path_pedestrian has no casing
     * entry, so changing minorFills leaves this list as it is.
     */
    private val minorCasings =
        arrayOf(
            "road_minor_casing",
            "road_service_track_casing",
            "tunnel_street_casing",
            "tunnel_service_track_casing",
            "bridge_street_casing",
            "bridge_service_track_casing",
            "bridge_path_pedestrian_casing",
        )

    /**
     * Holds all nine link, secondary/tertiary and trunk/primary layers. The fills themselves are
     * styled through gridFills, primaryFills and linkFills, which split these same nine. This
     * array only feeds arterialCasings, and in each mode that entry sets the same colour string as
     * the mode's background.
     */
    private val arterialFills =
        arrayOf(
            "road_link",
            "road_secondary_tertiary",
            "road_trunk_primary",
            "tunnel_link",
            "tunnel_secondary_tertiary",
            "tunnel_trunk_primary",
            "bridge_link",
            "bridge_secondary_tertiary",
            "bridge_trunk_primary",
        )

    // Each casing layer is named after its fill with a "_casing" suffix.
    private val arterialCasings = arterialFills.map { it + "_casing" }.toTypedArray()

    /**
     * In each mode these fills take the minor-road colour plus gridWidth in one override, with the
     * two maps joined by +. Their casings get only gridWidth, so casing and fill follow the same
     * width stops.
     */
    private val gridFills = arrayOf("road_secondary_tertiary", "tunnel_secondary_tertiary", "bridge_secondary_tertiary")
    private val gridCasings = gridFills.map { it + "_casing" }.toTypedArray()

    /**
     * Fills and casings each receive primaryWidth in separate overrides, and the fills also share
     * one colour entry with linkFills.
     */
    private val primaryFills = arrayOf("road_trunk_primary", "tunnel_trunk_primary", "bridge_trunk_primary")
    private val primaryCasings = primaryFills.map { it + "_casing" }.toTypedArray()

    /**
     * Link layers share the primary colour but get no width override, so they keep the base
     * style's width.
     */
    private val linkFills = arrayOf("road_link", "tunnel_link", "bridge_link")

    // Line widths as (zoom, width) stops.
    private val gridWidth = mapOf<String, Any>("line-width" to listOf(8f to 0.3f, 20f to 8f))
    /**
     * Primary widths start one zoom earlier and end wider than grid widths: 0.6 at zoom 7 up to
     * 13.5 at zoom 20, against 0.3 at zoom 8 up to 8 at zoom 20. At zoom 20 a primary line is
     * therefore about 1.7 times as wide as a secondary one.
     */
    private val primaryWidth =
        mapOf<String, Any>("line-width" to listOf(7f to 0.6f, 20f to 13.5f))

    /**
     * Motorway fills and their casings get distinct colours in each mode, and neither gets a width
     * override.
     */
    private val motorwayFills =
        arrayOf(
            "road_motorway",
            "road_motorway_link",
            "tunnel_motorway",
            "tunnel_motorway_link",
            "bridge_motorway",
            "bridge_motorway_link",
        )
    /**
     * Each casing name is derived by suffix, so "road_motorway_link" gives
     * "road_motorway_link_casing", and the two arrays keep the same length and order.
     */
    private val motorwayCasings = motorwayFills.map { it + "_casing" }.toTypedArray()

    // Every rail layer together with its "_hatching" sub-layer.
    private val rail =
        listOf(
            "road_major_rail",
            "road_transit_rail",
            "tunnel_major_rail",
            "tunnel_transit_rail",
            "bridge_major_rail",
            "bridge_transit_rail",
        ).flatMap { listOf(it, "${it}_hatching") }.toTypedArray()

    /**
     * In each mode these get a text colour, a halo colour and a halo width of 1. label_other also
     * gets font, size and case from the shared list, and those keys do not clash with these.
     */
    private val placeLabels =
        arrayOf(
            "label_other",
            "label_village",
            "label_town",
            "label_city",
            "label_city_capital",
            "label_state",
            "label_country_1",
            "label_country_2",
            "label_country_3",
        )

    /**
     * Only dark restyles these labels, and it sets no halo width for them; in light they keep the
     * base style's colours.
     */
    private val roadAndWaterLabels =
        arrayOf(
            "highway-name-path",
            "highway-name-minor",
            "highway-name-major",
            "water_name_point_label",
            "water_name_line_label",
            "waterway_line_label",
        )

    // Overrides applied in both modes, before the mode's own.
    val both =
        listOf(
            overlay(
                arrayOf(
                    "natural_earth",
                    "park_outline",
                    "landuse_residential",
                    "landuse_hospital",
                    "landuse_school",
                    "landcover_ice",
                    "road_area_pattern",
                    "road_one_way_arrow",
                    "road_one_way_arrow_opposite",
                    "building-3d",
                    "poi_r1",
                    "poi_r7",
                    "poi_r20",
                    "poi_transit",
                    "airport",
                ),
                hidden,
            ),
            overlay(arrayOf("building"), mapOf("maxzoom" to 24f)),
            overlay(
                arrayOf("label_other"),
                mapOf<String, Any>(
                    "text-font" to listOf("Noto Sans Bold"),
                    "text-size" to 13f,
                    "text-transform" to "none",
                ),
            ),
        )

    /**
     * Where several entries here target one layer, they write different keys. For example, primary
     * fills get line-color from one entry and line-width from the next, so no key is written twice
     * for the same layer within this list.
     */
    val light =
        listOf(
            overlay(arrayOf("background"), color("background-color", "#FCFAF1")),
            overlay(arrayOf("park"), mapOf("fill-color" to "#D7F2A4", "fill-opacity" to 1f, "fill-outline-color" to "#D7F2A4")),
            overlay(
                arrayOf("landcover_grass"),
                mapOf("fill-color" to "#D7F2A4", "fill-opacity" to 1f),
            ),
            overlay(
                arrayOf("landcover_wood"),
                mapOf("fill-color" to "#C6F09E", "fill-opacity" to 1f),
            ),
            overlay(
                arrayOf("landcover_wetland"),
                mapOf("fill-color" to "#BCE994", "fill-opacity" to 1f),
            ),
            overlay(arrayOf("landuse_pitch", "landuse_track", "landuse_cemetery"), color("fill-color", "#B3EA91")),
            overlay(arrayOf("water"), color("fill-color", "#93DEFA")),
            overlay(arrayOf("waterway_tunnel", "waterway_river", "waterway_other"), color("line-color", "#93DEFA")),
            overlay(arrayOf("aeroway_fill"), mapOf("fill-color" to "#E5EEF6", "fill-opacity" to 1f)),
            overlay(arrayOf("aeroway_runway", "aeroway_taxiway"), color("line-color", "#D6D9E3")),
            overlay(minorFills, color("line-color", "#CDCFD4")),
            overlay(minorCasings, color("line-color", "#CDCFD4")),
            overlay(gridFills, color("line-color", "#CDCFD4") + gridWidth),
            overlay(primaryFills + linkFills, color("line-color", "#CED5DB")),
            overlay(primaryFills, primaryWidth),
            overlay(arterialCasings, color("line-color", "#FCFAF1")),
            overlay(gridCasings, gridWidth),
            overlay(primaryCasings, primaryWidth),
            overlay(motorwayFills, color("line-color", "#B3B9C5")),
            overlay(motorwayCasings, color("line-color", "#8D94A4")),
            overlay(rail, color("line-color", "#D6D9E3")),
            overlay(arrayOf("building"), mapOf("fill-color" to "#EEECE6", "fill-outline-color" to "#EEECE6")),
            overlay(
                placeLabels,
                mapOf(
                    "text-color" to "#161616", "text-halo-color" to "#F9F8F5",
                    "text-halo-width" to 1f,
                ),
            ),
        )

    /**
     * Follows light's structure with its own palette, plus entries light lacks. Grass and wood
     * share one fill, landcover_sand is hidden, the boundary layers are recoloured, and road and
     * water labels get their own text and halo colours.
     */
    val dark =
        listOf(
            overlay(arrayOf("background"), color("background-color", "#37495E")),
            overlay(arrayOf("park"), mapOf("fill-color" to "#336C57", "fill-opacity" to 1f, "fill-outline-color" to "#336C57")),
            overlay(
                arrayOf("landcover_grass", "landcover_wood"),
                mapOf("fill-color" to "#336C57", "fill-opacity" to 1f),
            ),
            overlay(arrayOf("landcover_wetland"), mapOf("fill-color" to "#0D5D5E", "fill-opacity" to 1f)),
            overlay(arrayOf("landuse_pitch", "landuse_track", "landuse_cemetery"), color("fill-color", "#336C57")),
            overlay(arrayOf("landcover_sand"), hidden),
            overlay(arrayOf("water"), color("fill-color", "#1D3A88")),
            overlay(arrayOf("waterway_tunnel", "waterway_river", "waterway_other"), color("line-color", "#1D3A88")),
            overlay(arrayOf("aeroway_fill"), mapOf("fill-color" to "#33507B", "fill-opacity" to 1f)),
            overlay(arrayOf("aeroway_runway", "aeroway_taxiway"), color("line-color", "#4E5E72")),
            overlay(minorFills, color("line-color", "#5F6E83")),
            overlay(minorCasings, color("line-color", "#5F6E83")),
            overlay(gridFills, color("line-color", "#5F6E83") + gridWidth),
            overlay(primaryFills + linkFills, color("line-color", "#66778D")),
            overlay(primaryFills, primaryWidth),
            overlay(arterialCasings, color("line-color", "#37495E")),
            overlay(gridCasings, gridWidth),
            overlay(primaryCasings, primaryWidth),
            overlay(motorwayFills, color("line-color", "#889DC0")),
            overlay(motorwayCasings, color("line-color", "#2D3D51")),
            overlay(rail, color("line-color", "#4E5E72")),
            overlay(arrayOf("building"), mapOf("fill-color" to "#3E5068", "fill-outline-color" to "#3E5068")),
            overlay(arrayOf("boundary_2", "boundary_3", "boundary_disputed"), color("line-color", "#5F6E83")),
            overlay(
                placeLabels,
                mapOf(
                    "text-color" to "#DAE4EE", "text-halo-color" to "#283646",
                    "text-halo-width" to 1f,
                ),
            ),
            overlay(
                roadAndWaterLabels,
                mapOf("text-color" to "#B8C4D2", "text-halo-color" to "#283646"),
            ),
        )

    /**
     * Copies the layer array into a list; the props map is passed on as given, so every override
     * built from hidden or gridWidth holds that same map.
     */
    private fun overlay(
        layers: Array<String>,
        props: Map<String, Any>,
    ): MapStyleOverride = MapStyleOverride(layers.toList(), props)

    /**
     * Builds a one-entry map. Where a group also needs a width, this map is joined with gridWidth
     * by +, and in a clash the right-hand value would win.
     */
    private fun color(
        key: String,
        hex: String,
    ): Map<String, String> = mapOf(key to hex)

    /**
     * Returns a new list on each call, with shared entries first; building, for example, gets
     * maxzoom 24 from the shared list and its fill colours from the mode list. land takes the
     * first mode entry naming "background", which is each list's first entry, and casts its colour
     * to String; without such an entry, first throws NoSuchElementException.
     */
    fun forMode(dark: Boolean) = both + if (dark) MapStyleTable.dark else light

    // The background colour of the given mode.
    fun land(dark: Boolean) =
        (if (dark) MapStyleTable.dark else light)
            .first { "background" in it.layers }
            .props[
            "background-color",
        ] as String
}
