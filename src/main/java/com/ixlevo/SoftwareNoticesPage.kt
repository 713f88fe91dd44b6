/*
 * Returns what loadSoftwareNotices gives for the context, unchanged.
 */
package com.ixlevo

import android.content.Context

internal suspend fun loadSoftwareNoticesPage(context: Context): List<SoftwareNotice> = loadSoftwareNotices(context)
