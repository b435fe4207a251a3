/*
 * Checks ObservableProperty's transition rules by building a property in a chosen state and trying
 * each move from it. On a move it does not allow, set either throws IllegalStateException or
 * quietly keeps the current value. setIfChanged reports the outcome as a Boolean instead,
 * setAndRun runs its action only on a real change, and reset goes back to IdleState. The last test
 * checks that advise and asFlow deliver the current value first and then each change, and that
 * advise stops once its lifetime ends.
 */
package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** ObservableProperty's transition rules, as its `when`s state them. */
internal class ObservablePropertyTest {
  private val error = ConnectionError(IOException("refused"))
  private val holder = ValueHolder(1)

  /**
   * The first set on a fresh property must itself be an allowed move, so each starting state used
   * here is one that can be reached in one step.
   */
  private fun property(state: ConnectionState) = ObservableProperty().apply { set(state) }

  @Test
  fun `set makes only the moves the rules allow`() {
    // set refuses to take a connected property back to Idle; the second test gets back to Idle
    // through reset instead.
    assertThrows<IllegalStateException> { property(ConnectedState).set(IdleState) }
    // Kept: the value stays without a failure. Refused: set throws.
    val kept = mapOf(error to listOf(ConnectionError(IOException()), ConnectedState), holder to listOf(ConnectedState, ValueHolder(2)))
    val refused = mapOf(
      error to listOf(holder, ConnectingState),
      holder to listOf(error, ConnectingState),
      ConnectedState to listOf(error, ConnectingState, holder),
    )
    // Each kept move must leave value equal to the state it started from, with no exception.
    kept.forEach { (from, targets) -> targets.forEach { assertEquals(from, property(from).apply { set(it) }.value) } }
    refused.forEach { (from, targets) -> targets.forEach { assertThrows<IllegalStateException>("$from -> $it") { property(from).set(it) } } }
    // a connection that was established may be lost
    assertEquals(DisconnectedState, property(ConnectedState).apply { set(DisconnectedState) }.value)
  }

  @Test
  fun `setIfChanged moves only from Idle or Connecting, setAndRun acts only on a change, reset returns to Idle`() {
    val property = ObservableProperty()
    var runs = 0
    property.setAndRun(ConnectingState) { runs++ }
    // Same state again, so this action does not run.
    property.setAndRun(ConnectingState) { runs++ }
    assertTrue(property.setIfChanged(ConnectedState))
    // From Connected, setIfChanged refuses an error by returning false rather than throwing.
    assertFalse(property.setIfChanged(error))
    property.setAndRun(error) { runs++ }
    // The move to error also left the value unchanged, so runs counts only the first move to
    // Connecting.
    assertEquals(1, runs)
    assertEquals(ConnectedState, property.value)
    property.reset()
    assertEquals(IdleState, property.value)
    // Back in Idle, the same error that was refused from Connected is accepted.
    assertTrue(property.setIfChanged(error))
  }

  @Test
  fun `advise and asFlow hand the current value, then each change`() {
    val property = property(ConnectingState)
    val seen = mutableListOf<ConnectionState>()
    val lifetime = LifetimeDefinition()
    try {
      // advise gets ConnectingState at once, then ConnectedState from the set below.
      property.advise(lifetime) { seen += it }
      runBlocking {
        withTimeout(5.seconds) {
          val flow = property.asFlow().produceIn(this)
          assertEquals(ConnectingState, flow.receive())
          property.set(ConnectedState)
          assertEquals(ConnectedState, flow.receive())
          flow.cancel()
        }
      }
    }
    finally {
      lifetime.terminate()
    }
    // With the lifetime already ended, these two changes must not reach seen.
    property.reset()
    property.set(ConnectingState)
    assertEquals(listOf(ConnectingState, ConnectedState), seen)
  }
}
