package com.ixlevo

internal enum class MuteAction { HIDE, ORGANIZER, VENUE }
