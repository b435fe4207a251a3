package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.platform.split.connection.config.transport.timing.TransportTimingSettings

/** The saved settings of the Control Center tab; the timings start at the transport's current ones. */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty()
  val delayPingUi = ConnectionConfigDurationStateProperty()
  val connectionIdleTimeout =
    ConnectionConfigDurationStateProperty(TransportTimingSettings.connectionIdleTimeout().inWholeMilliseconds)
  val pingsInterval = ConnectionConfigDurationStateProperty(TransportTimingSettings.pingsInterval().inWholeMilliseconds)
  val transportLifetimeTerminationDelay =
    ConnectionConfigDurationStateProperty(TransportTimingSettings.transportLifetimeTerminationDelay().inWholeMilliseconds)
}
