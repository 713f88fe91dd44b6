package com.ixlevo

/** How a LaceActionButton is filled. */
enum class LaceButtonVariant { Secondary }
