/*
 * Kinds of grant; BUSINESS and FOUNDER also drive snapshot flags.
 */
package com.ixlevo

enum class EntitlementKind { PERSONAL, BUSINESS, FOUNDER }
