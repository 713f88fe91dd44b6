package com.ixlevo

/** [until] is an uptime deadline in milliseconds; [entryToken] may be null. */
class SavedUndoToken(val id: String, val title: Bilingual, val until: Long, val entryToken: String? = null)
