package com.ixlevo

internal enum class BillingNativeType { SUBS, INAPP }
