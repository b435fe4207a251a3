package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** Holds the UI thread's work back by the set delay: the UI thread is kept busy for the delay, again after each turn of its queue. */
internal class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  private val delays = MutableStateFlow(Duration.ZERO)

  fun launchUiDelaysProcessor() {
    scope.launch(Dispatchers.EDT) {
      delays.collectLatest { delay ->
        while (delay.isPositive() && isActive) {
          Thread.sleep(delay.inWholeMilliseconds)
          yield()
        }
      }
    }
  }

  fun setDelay(delay: Duration) {
    delays.value = delay
  }
}

/** The one-way share of a round-trip delay. */
internal fun Duration.toTransportDelay(): Duration = this / 2
