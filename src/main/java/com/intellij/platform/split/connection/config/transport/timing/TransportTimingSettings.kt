/*
 * Gives get/set pairs for the transport timings. The idle timeout and termination delay read and
 * write ConnectionHub's settings, so any change there is seen here and back. The pings interval
 * lives only in this object, starting at 5 seconds.
 */
package com.intellij.platform.split.connection.config.transport.timing

import com.intellij.platform.split.connection.config.options.ConnectionHub
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The transport timings that the Control Center tab adjusts. */
object TransportTimingSettings {
  private val pingsInterval = ConnectionHub.Setting(5.seconds)

  fun connectionIdleTimeout(): Duration = ConnectionHub.idleTimeoutSetting.get()

  fun setConnectionIdleTimeout(value: Duration) = ConnectionHub.idleTimeoutSetting.set(value)

  fun pingsInterval(): Duration = pingsInterval.get()

  fun setPingsInterval(value: Duration) = pingsInterval.set(value)

  fun transportLifetimeTerminationDelay(): Duration = ConnectionHub.terminationTimeout().get()

  fun setTransportLifetimeTerminationDelay(value: Duration) = ConnectionHub.terminationTimeout().set(value)
}
