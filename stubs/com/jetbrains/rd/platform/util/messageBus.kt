// Stand-in for the host IDE platform's lifetime-bound message bus subscription (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Subscribes [handler] to [topic] until [lifetime] ends. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  if (lifetime.onTerminationIfAlive { connection.disconnect() }) {
    connection.subscribe(topic, handler)
  }
}
