/*
 * Lists the three tabs the app can show: EVENTS, YOU and MARKET.
 */
package com.ixlevo

enum class AppTab { EVENTS, YOU, MARKET }
