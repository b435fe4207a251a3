package com.intellij.platform.split.connection.network.turn.data

enum class ChannelState {
  /** Known to the client, not yet confirmed by the server */
  BINDING,

  /** Bound by the server */
  ACTIVE,
}
