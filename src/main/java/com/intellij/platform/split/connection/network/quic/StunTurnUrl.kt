package com.intellij.platform.split.connection.network.quic

/**
 * Address of a STUN or TURN server, as in `stun:host:port`; the port defaults to the protocol's one.
 */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  val portNotNull: Int
    get() = port ?: protocol.defaultPort

  enum class Protocol(val defaultPort: Int) {
    STUN(3478),
    TURN(3478),
  }
}
