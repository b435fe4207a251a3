/*
 * Gives the connection layer one scope on Dispatchers.Default and Dispatchers.IO as the context
 * for blocking work.
 */
package com.intellij.platform.split.connection.core.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The coroutine scope of the connection layer's background work. */
object ConnectionCoroutines {
  /**
   * The SupervisorJob keeps one failing child from cancelling the other coroutines in this scope.
   */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun service(): ConnectionCoroutines = this

  fun backgroundContext(): CoroutineContext = Dispatchers.IO
}
