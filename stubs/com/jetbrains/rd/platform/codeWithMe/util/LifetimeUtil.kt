// Stand-in for the host IDE platform's lifetime/coroutine join helper (com.jetbrains.rd.platform.codeWithMe.util).
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.coroutineScope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launches [block] in the lifetime's scope. When the lifetime ends, [onTerminate] gets the job to wind it
 * down softly, the termination waits up to [timeout] for the job, and then cancels it if it still runs.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  onTerminate: (Job) -> Unit,
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = coroutineScope.launch(context + CoroutineName(name), CoroutineStart.LAZY, block)
  val registered = onTerminationIfAlive {
    onTerminate(job)
    runBlocking { withTimeoutOrNull(timeout) { job.join() } }
    job.cancel()
  }
  if (registered) job.start() else job.cancel()
  return job
}
