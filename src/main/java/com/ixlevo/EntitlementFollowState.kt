package com.ixlevo

/** How the account's Follow entitlement currently resolves. */
enum class EntitlementFollowState { RESOLVING, ACTIVE, BETA_PREVIEW, INACTIVE, LAPSED, RESTORE_FAILED }
