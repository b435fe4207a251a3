package com.intellij.platform.split.connection.core.wire

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.socket.FrameProtocol

/** A client's transport as the connection cache keeps it. */
class ConnectionInfo(id: ClientId, internal val transport: ClientSession) {
  val session: Session = Session(id, transport)

  val protocol: FrameProtocol get() = transport.protocol()

  class Session internal constructor(val id: ClientId, private val transport: ClientSession) {
    @Volatile
    private var changedAt = System.currentTimeMillis()

    init {
      transport.protocol().let { protocol ->
        protocol.connected.advise(protocol.lifetime) { changedAt = System.currentTimeMillis() }
      }
    }

    val name: String get() = transport.name

    val presentableName: String get() = "$name [${id.value}]"

    /** Millis the session has been silent: none while its wire is connected, else since the wire last changed. */
    val lastSeen: Long
      get() = if (transport.protocol().connected.value) 0 else System.currentTimeMillis() - changedAt

    /** The session's transport while it is open. */
    fun connectionInfo(): ClientSession? = transport.takeIf { it.protocol().isOpen() }
  }
}
