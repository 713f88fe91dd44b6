/*
 * Purchase states; the adapter maps any other Play state to UNSPECIFIED.
 */
package com.ixlevo

enum class BillingPurchaseState { PENDING, PURCHASED, UNSPECIFIED }
