// Stand-in for rd-core coroutine helpers newer than the served rd-core 2023.2.0 (com.jetbrains.rd.util.threading.coroutines).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val scopes: MutableMap<Lifetime, CoroutineScope> = Collections.synchronizedMap(WeakHashMap())

/** A scope whose job is cancelled when the lifetime ends (already cancelled if it has ended). */
val Lifetime.coroutineScope: CoroutineScope
  get() {
    scopes[this]?.let { return it }
    val job = SupervisorJob()
    val scope = CoroutineScope(job)
    synchronized(scopes) {
      scopes[this]?.let { return it }
      scopes[this] = scope
    }
    if (!onTerminationIfAlive { scopes.remove(this); job.cancel() }) {
      scopes.remove(this)
      job.cancel()
    }
    return scope
  }

/** Launches [block] in the lifetime's scope: cancelled when the lifetime ends. */
fun Lifetime.launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(context, block = block)
