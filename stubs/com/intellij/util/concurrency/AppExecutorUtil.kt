// Stand-in for the host IDE platform's shared application executor (com.intellij.util.concurrency).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
  private val threadNumber = AtomicInteger()
  private val appExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationPool-${threadNumber.incrementAndGet()}").apply { isDaemon = true }
  }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = appExecutor
}
