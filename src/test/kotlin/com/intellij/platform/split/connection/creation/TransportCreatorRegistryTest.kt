/*
 * Drives TransportCreatorRegistry with ConnectionFactory creators aimed at TestPeer peers and at
 * closed loopback ports. Every test body runs under a 20 s timeout, and Recording wraps a creator
 * to capture the lifetime of its attempt, so a test can check which attempts ended. failure()
 * turns a thrown error into a return value for type and message checks. The last test changes the
 * global ConnectionHub ack and creation timeouts and restores them in finally.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.TestPeer
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.buffering.socket.errors.ConnectionException
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.nextFrame
import com.intellij.platform.split.connection.socket.ConnectionFactory
import com.intellij.platform.split.connection.transport.buffering.frames.DataFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeResponseFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** TransportCreatorRegistry racing its creators (each a ReconnectJob) with the direct TCP creator to loopback peers. */
class TransportCreatorRegistryTest {
  /**
   * Parent of the peer and of every attempt; tearDown ends it.
   */
  private val lifetime = LifetimeDefinition()
  private val peer = TestPeer(lifetime)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  /**
   * A 20 s bound on each test body, so a hang fails instead of blocking.
   */
  private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20.seconds, block) }

  private fun registry(vararg creators: TransportCreator) =
    TransportCreatorRegistry(lifetime).apply { registerAll(creators.toList()) }

  /**
   * Returns what createTransport threw, or null when it succeeded.
   */
  private suspend fun failure(registry: TransportCreatorRegistry) =
    runCatching { registry.createTransport(lifetime) }.exceptionOrNull()

  /**
   * Binds a loopback port and closes it at once, so a later connect to that port fails while the
   * address stays well formed.
   */
  private fun closedPort() = ServerSocketChannel.open().use {
    it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).localAddress as InetSocketAddress
  }

  /** Completes when the lifetime ends. */
  private fun Lifetime.end() = CompletableDeferred<Unit>().also { if (!onTerminationIfAlive { it.complete(Unit) }) it.complete(Unit) }

  /** A creator that keeps the lifetime of its attempt. */
  private class Recording(private val creator: TransportCreator) : TransportCreator by creator {
    /**
     * Completed with the lifetime handed to createTransport before delegating, so it is set even
     * when the attempt fails.
     */
    val attempt = CompletableDeferred<Lifetime>()

    override suspend fun createTransport(lifetime: Lifetime) = creator.createTransport(lifetime.also { attempt.complete(it) })
  }

  @Test
  fun `creates a TCP transport that carries frames both ways`() = test {
    val registry = registry(ConnectionFactory(peer.address))
    // One successful creation adds exactly one to creationAttempts.
    val attempts = registry.creationAttempts
    val session = registry.createTransport(lifetime)
    assertEquals(attempts + 1, registry.creationAttempts)
    val remote = peer.next()

    // Frames go both ways: a data frame to the peer, one back through receiveFrame, and a
    // ResumeResponseFrame through the protocol's receive.
    session.protocol().send(DataFrame(1, 0, "ping".toByteArray()))
    assertEquals(DataFrame(1, 0, "ping".toByteArray()), remote.nextFrame())
    remote.writeFrame(DataFrame(1, 1, "pong".toByteArray()))
    assertEquals(DataFrame(1, 1, "pong".toByteArray()), session.receiveFrame())
    remote.writeFrame(ResumeResponseFrame(1))
    assertEquals(ResumeResponseFrame(1), session.protocol().receive())
  }

  @Test
  fun `the good creator wins over a closed port and only the failed attempt ends`() = test {
    val failing = Recording(ConnectionFactory(closedPort()))
    val good = Recording(ConnectionFactory(peer.address))
    val registry = registry(failing, good)
    // findByTransportType keeps registration order.
    assertEquals(listOf(failing, good), registry.findByTransportType(TransportType.TCP))

    val session = registry.createTransport(lifetime)
    // The session's name is the winning creator's name plus '#' and a suffix.
    assertTrue(session.name.startsWith(good.name + "#"), session.name)
    // The refused attempt's lifetime must end, while the winner's stays alive.
    failing.attempt.await().end().await()
    assertTrue(good.attempt.await().isAlive)
  }

  @Test
  fun `fails without creators, when all fail, without an ack and past the creation timeout`() = test {
    val ackTimeout = ConnectionHub.ackTimeout.get()
    val creationTimeout = ConnectionHub.creationTimeout.get()
    try {
      // With no creators the failure is a ConnectionException.
      assertInstanceOf(ConnectionException::class.java, failure(registry()))

      val allFailing = registry(ConnectionFactory(closedPort()), ConnectionFactory(closedPort()), ConnectionFactory(closedPort()))
      val error = failure(allFailing)
      assertInstanceOf(ConnectionException::class.java, error)
      // names the 3 failed creators, beside the creation's number
      assertTrue(Regex("\\b3\\b").containsMatchIn(error!!.message!!.replace(Regex("#\\d+"), "")), error.message)

      // With a 200 ms ack timeout, a peer built with no answer makes creation fail no sooner than
      // 200 ms, and that attempt's lifetime is ended.
      ConnectionHub.ackTimeout.set(200.milliseconds)
      val silent = Recording(ConnectionFactory(TestPeer(lifetime, answer = null).address))
      val start = TimeSource.Monotonic.markNow()
      assertInstanceOf(ConnectionException::class.java, failure(registry(silent)))
      assertTrue(start.elapsedNow() >= 200.milliseconds)
      assertFalse(silent.attempt.await().isAlive)

      // The creation timeout covers a creator that never returns; the message must end with
      // '200ms'.
      ConnectionHub.creationTimeout.set(200.milliseconds)
      val hanging = object : TransportCreator {
        override val type = TransportType.TCP
        override val name = "hanging"

        // It yields no session on its own; it only returns null after its attempt lifetime ends.
        override suspend fun createTransport(lifetime: Lifetime): ClientSession? = lifetime.end().await().let { null }
      }
      val timeout = failure(registry(hanging))
      // A creation timeout surfaces as IllegalStateException, unlike the ConnectionException of
      // failed creators.
      assertInstanceOf(IllegalStateException::class.java, timeout)
      assertTrue(timeout!!.message!!.endsWith("200ms"), timeout.message)
    }
    finally {
      ConnectionHub.ackTimeout.set(ackTimeout)
      ConnectionHub.creationTimeout.set(creationTimeout)
    }
  }
}
