/*
 * A plain Exception subclass that carries only a message.
 */
package com.ixlevo

class MarketDecodeException(message: String) : Exception(message)
