package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** Makes one kind of transport; null when it cannot. */
interface TransportCreator {
  val type: TransportType

  val name: String

  suspend fun createTransport(lifetime: Lifetime): ClientSession?
}

/** The creators of transports, and the transport of a connection made by racing them. */
interface ConnectionState {
  fun getCreators(): List<TransportCreator>

  fun register(creator: TransportCreator)

  fun registerAll(creators: List<TransportCreator>)

  fun findByTransportType(transportType: TransportType): List<TransportCreator>

  suspend fun createTransport(lifetime: Lifetime): ClientSession
}
