// Stand-in for the host IDE platform's UI-thread coroutine dispatcher (com.intellij.openapi.application).
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private val edtDispatcher: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

/** One real UI thread (a daemon) as a dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
