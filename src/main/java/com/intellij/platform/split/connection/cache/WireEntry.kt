package com.intellij.platform.split.connection.cache

import com.intellij.platform.split.connection.core.wire.ConnectionInfo
import com.intellij.platform.split.connection.creation.ClientSession

/** A client's wire in the [ClientConnectionCache]. */
class WireEntry(val info: ConnectionInfo) {
  /** When the client was last refreshed, in epoch millis; null once closed. */
  @Volatile
  var lastSeen: Long? = null

  fun connection(): ClientSession = info.transport

  override fun toString(): String =
    "${info.session.presentableName}: ${info.protocol.state().value}, lastSeen=$lastSeen"
}
