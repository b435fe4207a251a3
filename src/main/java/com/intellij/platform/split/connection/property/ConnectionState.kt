package com.intellij.platform.split.connection.property

import java.nio.channels.ClosedChannelException

sealed class ConnectionState {
  override fun toString(): String = javaClass.simpleName

  companion object {
    /** The state a finished connection attempt ended in, once there is one. */
    @Volatile
    var completed: ConnectionState? = null
  }
}

object IdleState : ConnectionState()

object ConnectingState : ConnectionState()

object ConnectedState : ConnectionState()

open class ConnectionError(val cause: Throwable) : ConnectionState() {
  override fun toString(): String = "${javaClass.simpleName}($cause)"
}

/** The connection was lost after it had been established. */
object DisconnectedState : ConnectionError(ClosedChannelException()) {
  override fun toString(): String = "DisconnectedState"
}

data class ValueHolder<T>(val value: T) : ConnectionState()
