package com.ixlevo

/** A section's title, tone and subtitle. */
data class SectionTitle(val title: String, val tone: TitleTone, val subtitle: String)
