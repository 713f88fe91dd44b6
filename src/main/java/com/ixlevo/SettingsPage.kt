package com.ixlevo

/** The settings pages. */
internal enum class SettingsPage { ROOT, LICENSES, BILLING_NOTICES }
