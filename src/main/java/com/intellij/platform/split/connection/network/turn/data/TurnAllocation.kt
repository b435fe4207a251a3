package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.TransportAddress
import kotlin.time.Duration

/**
 * An allocation on a TURN server. [lifetime] ends with the client that owns it; the server keeps the allocation
 * for the lifetime it granted last, and the allocation is refreshed once half of that has passed.
 */
class TurnAllocation(
  val relayedAddress: TransportAddress,
  val lifetime: Lifetime,
  grantedLifetime: Duration,
) {
  @Volatile
  private var grantedLifetime: Duration = grantedLifetime

  @Volatile
  var expiresAtMillis: Long = System.currentTimeMillis() + grantedLifetime.inWholeMilliseconds
    private set

  val isRefreshRequired: Boolean
    get() = System.currentTimeMillis() >= expiresAtMillis - grantedLifetime.inWholeMilliseconds / 2

  fun updateLifetimeFromNow(grantedLifetime: Duration) {
    this.grantedLifetime = grantedLifetime
    expiresAtMillis = System.currentTimeMillis() + grantedLifetime.inWholeMilliseconds
  }
}
