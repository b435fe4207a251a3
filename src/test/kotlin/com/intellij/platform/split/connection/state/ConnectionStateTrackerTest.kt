/*
 * Drives ConnectionStateTracker through ProtocolStateTracker, a subclass that records each state
 * handed to emitState, and checks which published states get through. The log handler listens on
 * the tracker companion's logger and keeps only SEVERE messages, so errors lists the moves the
 * tracker reports as unexpected. Published states are applied by work running in the tracker's
 * scope, so each test calls runCurrent before reading emitted, errors or the collected flow. The
 * outcomes covered are: repeats are dropped, an unexpected move is logged yet applied, and a move
 * to NotConnected or out of Terminated fails in the scope and stops the tracker.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Closed
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connecting
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Faulted
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.NotConnected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

internal class ConnectionStateTrackerTest {
  /**
   * Logging happens in the companion, whose JVM class name ends in $Companion, so the messages go
   * to this logger rather than the tracker class's own.
   */
  private val log = Logger.getLogger(ConnectionStateTracker::class.java.name + "\$Companion")
  private val errors = mutableListOf<String>()
  private val handler = object : Handler() {
    override fun publish(record: LogRecord) {
      if (record.level == Level.SEVERE) errors += record.message
    }

    override fun flush() {}

    override fun close() {}
  }

  @BeforeEach
  fun captureLog() {
    // Level.ALL keeps the logger from filtering records before handler sees them; releaseLog's
    // null makes it inherit its parent's level again.
    log.level = Level.ALL
    log.addHandler(handler)
  }

  @AfterEach
  fun releaseLog() {
    log.removeHandler(handler)
    log.level = null
  }

  @Test
  fun `allowed transitions reach emitState and stateFlow in order`() = runTest {
    val tracker = ProtocolStateTracker(backgroundScope)
    val seen = mutableListOf<ConnectionStateKind>()
    backgroundScope.launch { tracker.stateFlow.toList(seen) }
    // Lets the collector start before anything is published, so it can see every state.
    runCurrent()
    val published = listOf(Connecting, Connected, Closed, Connecting, Faulted, Terminated)
    for (state in published) tracker.publishState(state)
    runCurrent()
    // NotConnected appears without being published: it is the tracker's starting state.
    assertEquals(listOf(NotConnected) + published, tracker.emitted)
    assertEquals(tracker.emitted, seen)
    assertEquals(Terminated, tracker.awaitState())
    // None of these moves, including Closed back to Connecting, is logged as unexpected.
    assertEquals(emptyList<String>(), errors)
  }

  @Test
  fun `a repeated state is dropped, an unexpected one is logged and applied`() = runTest {
    val tracker = ProtocolStateTracker(backgroundScope)
    runCurrent()
    for (state in listOf(Connecting, Connecting, Connected, Connected, Connecting)) tracker.publishState(state)
    runCurrent()
    // The repeated Connecting and Connected are dropped, while Connected back to Connecting is
    // logged as an error yet still appended.
    assertEquals(listOf(NotConnected, Connecting, Connected, Connecting), tracker.emitted)
    val error = errors.single()
    // The message names the state left and ends with the state entered.
    assertTrue("Connected" in error && error.endsWith("Connecting"), error)
  }

  @Test
  fun `a move to NotConnected or out of Terminated fails the collector and stops the tracker`() = runTest {
    // Each case is a path of accepted states followed by one that is refused; in the second, the
    // repeated Terminated is dropped first, so the refusal is the move out of Terminated.
    val cases = listOf(
      listOf(Connecting) to NotConnected,
      listOf(Connecting, Terminated, Terminated) to Connecting,
    )
    for ((path, refused) in cases) {
      val failures = mutableListOf<Throwable>()
      // A scope with a SupervisorJob and its own handler collects the tracker's failure in
      // failures instead of failing the whole test.
      val scope = CoroutineScope(
        StandardTestDispatcher(testScheduler) + SupervisorJob() + CoroutineExceptionHandler { _, e -> failures += e }
      )
      val tracker = ProtocolStateTracker(scope)
      runCurrent()
      for (state in path + refused) tracker.publishState(state)
      runCurrent()
      // The refusal surfaces in the scope's exception handler; the tracker applies nothing after it.
      val failure = failures.single()
      assertTrue(failure is IllegalStateException && failure.message!!.endsWith("$refused"), "$failure")
      tracker.publishState(Connected)
      runCurrent()
      // Connected, published after the failure, is never applied; emitted holds only NotConnected
      // and the path without repeats.
      assertEquals(listOf(NotConnected) + path.distinct(), tracker.emitted)
      assertEquals(path.last(), tracker.awaitState())
      // Ends this case's scope before the next case starts.
      scope.cancel()
    }
  }
}

/** The protocol layer's tracker: keeps each state it is handed. */
private class ProtocolStateTracker(scope: CoroutineScope) : ConnectionStateTracker(scope) {
  val emitted = mutableListOf<ConnectionStateKind>()

  override val logTag = "[protocol]"

  override suspend fun emitState(state: ConnectionStateKind) {
    emitted += state
  }

  override suspend fun handleEvent(i: Int, text: String?) {}
}
