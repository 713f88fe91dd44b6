/*
 * Enumerates four blend modes: normal, soft light, screen and multiply.
 */
package com.ixlevo

enum class ShareBlend { NORMAL, SOFT_LIGHT, SCREEN, MULTIPLY }
