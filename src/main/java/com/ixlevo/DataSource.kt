/*
 * Enumerates three possible sources: live, an offline copy, or bundled.
 */
package com.ixlevo

enum class DataSource { LIVE, OFFLINE_COPY, BUNDLED }
