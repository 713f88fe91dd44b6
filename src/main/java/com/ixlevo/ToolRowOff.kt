package com.ixlevo

/** Which live chip a tool row offers to turn off. */
internal enum class ToolRowOff { PLAN, NEAR_ME }
