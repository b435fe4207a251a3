package com.intellij.platform.split.connection.transport.wire.storage

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.cache.WireEntry
import com.intellij.platform.split.connection.transport.WireDelays

/** The clients' wires, as the Control Center tab reads them. */
interface WireStorage {
  fun getEntry(clientId: ClientId): WireEntry?

  fun getEntries(): List<WireEntry>

  /** The delays of the client's wire; null without an entry. */
  fun getDelays(clientId: ClientId): WireDelays?
}
