// Stand-in for the host IDE platform's lifetime-bound coroutine helpers (com.intellij.openapi.rd.util).
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [handler] for every value in a coroutine on [context], bound to [lifetime]. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) {
  advise(lifetime) { value -> lifetime.launch(context) { handler(value) } }
}

/** Launches [block] in the background, cancelled when the lifetime ends. */
fun Lifetime.launchNonUrgentBackground(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, block)

/** Launches [block] on the UI thread as a child of this scope. */
fun CoroutineScope.launchChildOnUi(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.EDT, block = block)
