package com.ixlevo

/**
 * Per-layer property overrides keyed by property id (e.g. "fill-color"). The
 * `maxzoom` key is special-cased in [MapStyle.apply]: it is applied through
 * the layer's `setMaxZoom` call rather than a property setter. Every other key
 * must have a matching typed setter in [MapStyle.property]; unknown keys raise
 * IllegalStateException.
 */
data class MapStyleOverride(
    val layers: List<String>,
    val props: Map<String, Any>,
)
