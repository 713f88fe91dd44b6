// Stand-in for the MapLibre Android SDK: a named style property and its value.
package org.maplibre.android.style.layers

class PropertyValue<T> internal constructor(internal val name: String, internal val value: T)
