/*
 * Map camera position: latitude, longitude and zoom level as doubles.
 */
package com.ixlevo

data class CameraTarget(val latitude: Double, val longitude: Double, val zoom: Double)
