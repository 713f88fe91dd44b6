/*
 * Carries a BillingFailure through throws, and its message is the failure's enum name.
 */
package com.ixlevo

class BillingException(val failure: BillingFailure) : Exception(failure.name)
