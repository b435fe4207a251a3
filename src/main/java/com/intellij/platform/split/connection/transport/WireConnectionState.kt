package com.intellij.platform.split.connection.transport

import kotlin.time.Duration

enum class WireConnectionState {
  INITIAL,
  CONNECTED,
  DISCONNECTED,
}

/** The delays of one wire; its emulator holds the wire's outgoing frames back. */
class WireDelays {
  private val emulator = DelayEmulator()

  fun emulator(): DelayEmulator = emulator
}

class DelayEmulator {
  @Volatile
  var delay: Duration = Duration.ZERO
    private set

  fun setDelay(delay: Duration) {
    this.delay = delay
  }
}
