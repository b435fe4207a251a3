package com.intellij.platform.split.connection.network.turn.attribute

import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Reads the TURN attributes of server responses.
 */
object TurnAttributeCollector {

  /** The LIFETIME the server granted */
  fun getLifetime(message: Message): Duration {
    return (message.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime.seconds
  }

  /** The XOR-MAPPED-ADDRESS, decoded with the message's transaction ID */
  fun getMappedAddress(message: Message): TransportAddress {
    return (message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as XorMappedAddressAttribute).getAddress(message.transactionID)
  }
}
