package com.intellij.platform.split.connection.network.turn.data

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

/**
 * A channel binding of a TURN allocation: [channelNumber] relays to [peerAddress].
 * A binding lives [lifetime] from its last successful bind and is refreshed once half of it has passed.
 */
class ChannelInfo(
  val channelNumber: Char,
  val peerAddress: InetSocketAddress,
  private val lifetime: Duration,
) {
  val state = AtomicReference(ChannelState.BINDING)

  @Volatile
  var expiresAtMillis: Long = 0
    private set

  val isRefreshRequired: Boolean
    get() = System.currentTimeMillis() >= expiresAtMillis - lifetime.inWholeMilliseconds / 2

  fun updateChannelLifetimeFromNow() {
    expiresAtMillis = System.currentTimeMillis() + lifetime.inWholeMilliseconds
  }
}
