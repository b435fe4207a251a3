/*
 * Runs DelayedAction, PollingLoop, RetryLoop and TimedDelayAction under runTest's virtual clock,
 * so periods and retry delays are checked against currentTime without any real waiting. The
 * ticking loops see their transport through FeatureFlags wrapping a Wire, which counts isOpen
 * calls and records sent frames. The settings come from the shared ConnectionHub.instance: tests
 * change socketLoopsSetting and the timeout, and restoreSettings resets the flag to true and the
 * timeout to the value read when the instance was created.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.WireDelays
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.IgnorableFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The socket helper loops, in virtual time, driving a transport through FeatureFlags and RetryPolicy. */
internal class LoopsTest {
  private val hub = ConnectionHub.instance
  /**
   * Read before any test changes it, so restoreSettings can put it back.
   */
  private val timeout = hub.timeoutSetting().get()

  @AfterEach
  fun restoreSettings() {
    hub.socketLoopsSetting.set(true)
    hub.timeoutSetting().set(timeout)
  }

  @Test
  fun `DelayedAction ticks its action every period`() = runTest {
    val wire = Wire()
    // backgroundScope is cancelled when runTest ends, so this endless loop does not keep the test
    // from finishing.
    backgroundScope.launch { DelayedAction(FeatureFlags(wire), 100.milliseconds).run(this) }
    advanceTimeBy(350)
    // Ticks at 0, 100, 200 and 300 ms fall within 350 ms, giving 4 checks; the first tick comes
    // without a wait.
    assertEquals(4, wire.checks)
  }

  @Test
  fun `PollingLoop sends a keep-alive frame every period`() = runTest {
    val wire = Wire()
    backgroundScope.launch { PollingLoop(FeatureFlags(wire), 100.milliseconds).run(this) }
    advanceTimeBy(250)
    // Sends at 0, 100 and 200 ms fit in 250 ms; the comparison relies on separate IgnorableFrame
    // instances being equal.
    assertEquals(List(3) { IgnorableFrame() }, wire.sent)
  }

  @Test
  fun `RetryLoop retries until an attempt succeeds`() = runTest {
    var attempts = 0
    // With up to 5 attempts and 100 ms apart, the third attempt succeeds after two waits, so the
    // clock reads 200: there is no wait before the first attempt or after the success.
    RetryLoop(RetryPolicy { ++attempts == 3 }, 5, 100).run()
    assertEquals(3, attempts)
    assertEquals(200, currentTime)
  }

  @Test
  fun `TimedDelayAction waits the configured timeout`() = runTest {
    hub.timeoutSetting().set(2.seconds)
    // The 2 s set just above is the wait that follows, so the action reads the hub's timeout when
    // it runs.
    TimedDelayAction().run()
    assertEquals(2000, currentTime)
  }

  @Test
  fun `with the flag off the loops run once or not at all`() = runTest {
    // With the flag off, DelayedAction and PollingLoop act once and return instead of looping,
    // while RetryLoop and TimedDelayAction return with no attempt and no wait, leaving attempts
    // and the clock at 0.
    hub.socketLoopsSetting.set(false)
    val wire = Wire()
    DelayedAction(FeatureFlags(wire), 100.milliseconds).run(this)
    assertEquals(1, wire.checks)
    PollingLoop(FeatureFlags(wire), 100.milliseconds).run(this)
    assertEquals(listOf(IgnorableFrame()), wire.sent)
    var attempts = 0
    RetryLoop(RetryPolicy { ++attempts > 0 }, 3, 100).run()
    TimedDelayAction().run()
    assertEquals(0, attempts)
    assertEquals(0, currentTime)
  }

  @Test
  fun `a failure of the target ends the loop with it`() = runTest {
    // The transport closes after two checks: the third tick or send fails.
    val loops = listOf<suspend CoroutineScope.(FeatureFlags) -> Unit>(
      { DelayedAction(it, 100.milliseconds).run(this) },
      { PollingLoop(it, 100.milliseconds).run(this) },
    )
    // DelayedAction only checks and sends nothing; PollingLoop sends after each of its two checks
    // that pass.
    for ((loop, frames) in loops.zip(listOf(0, 2))) {
      val wire = Wire(openChecks = 2)
      val start = currentTime
      // Checks at 0 and 100 pass, and the third, at 200, returns false. The loop then throws
      // IllegalStateException 200 ms after it started, having checked 3 times.
      val error = runCatching { loop(this, FeatureFlags(wire)) }.exceptionOrNull()
      assertTrue(error is IllegalStateException, "$error")
      assertEquals(200, currentTime - start)
      assertEquals(3, wire.checks)
      assertEquals(frames, wire.sent.size)
    }

    // Every attempt fails: the policy's IllegalStateException ends RetryLoop after the last one.
    var attempts = 0
    val start = currentTime
    // Attempts at 0, 100 and 200 ms: two waits of 100, and no wait after the third failure before
    // the exception.
    val error = runCatching { RetryLoop(RetryPolicy { attempts++; false }, 3, 100).run() }.exceptionOrNull()
    assertTrue(error is IllegalStateException, "$error")
    assertEquals(3, attempts)
    assertEquals(200, currentTime - start)
  }

  @Test
  fun `each loop ends when its scope is cancelled`() = runTest {
    val wire = Wire()
    // A separate scope handed to the loops; cancelling it, not the jobs that launched them, is
    // what this test exercises.
    val loopScope = CoroutineScope(Job())
    val loops = launch {
      launch { DelayedAction(FeatureFlags(wire), 100.milliseconds).run(loopScope) }
      launch { PollingLoop(FeatureFlags(wire), 100.milliseconds).run(loopScope) }
    }
    var attempts = 0
    val retry = launch { RetryLoop(RetryPolicy { attempts++; false }, 5, 100).run() }
    val timed = launch { TimedDelayAction().run() }
    advanceTimeBy(150)
    loopScope.cancel()
    retry.cancel()
    timed.cancel()
    advanceUntilIdle()
    // The ticking loops see their scope cancelled after the current period and return.
    assertTrue(loops.isCompleted && !loops.isCancelled)
    // Two checks per loop, at 0 and 100; no check follows the cancellation, and PollingLoop sent a
    // frame after each check.
    assertEquals(4, wire.checks)
    assertEquals(2, wire.sent.size)
    // RetryLoop attempted at 0 and 100, and its next wait was cancelled.
    assertEquals(2, attempts)
    assertTrue(retry.isCancelled && timed.isCancelled)
  }
}

/** A transport as the loops see it: open for its first [openChecks] checks; keeps what is sent. */
private class Wire(private val openChecks: Int = Int.MAX_VALUE) : FrameProtocol {
  var checks = 0
  val sent = mutableListOf<Frame>()
  override val lifetime: Lifetime = Lifetime.Eternal
  override val connected = Property(true)
  override fun state() = Property(WireConnectionState.CONNECTED)
  override fun delays(): WireDelays? = null
  /**
   * Every call is counted, so with openChecks = 2 the third call is the first to return false.
   */
  override fun isOpen() = ++checks <= openChecks
  override fun send(frame: Frame) {
    sent += frame
  }
  /**
   * Never yields an ack; it only suspends until cancelled.
   */
  override suspend fun receive(): AckFrame = awaitCancellation()
}
