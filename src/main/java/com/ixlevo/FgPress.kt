package com.ixlevo

/**
 * These three values are the only options, so a when expression over them needs no else branch.
 */
internal enum class FgPress { None, Dim, AccentFill }
