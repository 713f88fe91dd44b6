/*
 * Four tones a title can take: today, future, past, range.
 */
package com.ixlevo

enum class TitleTone { TODAY, FUTURE, PAST, RANGE }
