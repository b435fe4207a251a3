/*
 * Defines a named connection end whose connection state and byte-channel view fail with
 * UnsupportedOperationException unless an implementation provides them. It also formats log lines
 * for state transitions.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.property.ObservableProperty
import java.nio.channels.ByteChannel

/** A named end of a connection. Only socket connections follow a connection state. */
interface Connection {
  val name: String

  val connected: ObservableProperty
    get() = throw UnsupportedOperationException("$name has no connection state")

  val byteChannel: ByteChannel
    get() = this as? ByteChannel ?: throw UnsupportedOperationException("$name is no byte channel")
}

/**
 * With no previous state only the current one is shown; otherwise the previous and the current are
 * joined by an arrow.
 */
fun describeTransition(previous: ConnectionState?, current: ConnectionState): String =
  if (previous == null) "Connection state: $current" else "Connection state: $previous -> $current"
