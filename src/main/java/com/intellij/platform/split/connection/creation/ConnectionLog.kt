package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

internal object ConnectionLog {
  val LOG: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)
}

/** Waits for the future; cancelling the wait leaves the future as it is. */
internal suspend fun <T> CompletableFuture<T>.awaitCompletion(prefix: String): T {
  ConnectionLog.LOG.debug { "$prefix: waiting for a transport" }
  return whenComplete { _, _ -> }.await()
}
