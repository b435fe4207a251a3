// Stand-in for the host IDE platform's connection state kinds (com.jetbrains.rd.platform.codeWithMe.comms.state).
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Faulted : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data object Declined : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}
