package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The property as a flow: its current value, then each change. */
internal fun ChannelHooks(property: ObservableProperty): Flow<ConnectionState> = callbackFlow {
  val lifetime = LifetimeDefinition()
  property.advise(lifetime) { trySend(it) }
  awaitClose { lifetime.terminate() }
}
