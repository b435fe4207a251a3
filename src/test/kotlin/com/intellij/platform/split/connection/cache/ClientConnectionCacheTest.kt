/*
 * Tests ClientConnectionCache against a real loopback TCP transport and against FakeSession, an
 * in-memory session whose open flag and lifetime the test sets by hand. Every cache and fake
 * session is built on the one lifetime that tearDown terminates, so loops and transports a test
 * starts end with it. Timing checks poll with waitUntil and compare wall-clock stamps taken just
 * before the triggering call with the configured timeouts. The last test also collects exceptions
 * logged by ConnectionFactory's logger, to assert that none is an IllegalStateException while a
 * peer drops.
 */
package com.intellij.platform.split.connection.cache

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TestPeer
import com.intellij.platform.split.connection.core.wire.ConnectionInfo
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.TransportCreatorRegistry
import com.intellij.platform.split.connection.socket.ConnectionFactory
import com.intellij.platform.split.connection.socket.FrameProtocol
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Property
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClientConnectionCacheTest {
  /**
   * Parent of every cache, transport and fake session in a test; ending it after each test stops
   * what they started.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `put, find and disconnect a client over a real transport`() {
    // Port 0 picks a free loopback port with a backlog of 5; the server socket is closed when the
    // block ends.
    ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
      val cache = ClientConnectionCache(lifetime, keepAlive = false)
      // The connect completes before accept runs, because the listen backlog holds the connection
      // until the next line accepts it; the !! fails the test if no session is made.
      val session = runBlocking { ConnectionFactory(server.localSocketAddress as InetSocketAddress).createTransport(lifetime)!! }
      // A 5 s read timeout keeps the end-of-stream read below from blocking the test forever.
      val peer = server.accept().apply { soTimeout = 5000 }
      val id = ClientId("alice")
      val entry = WireEntry(ConnectionInfo(id, session))
      cache.put(id, entry)

      assertTrue(cache.contains(id))
      // findEntry and requireEntry return the very instance that was put; they differ only for an
      // absent id, where requireEntry throws, as the end of this test checks.
      assertSame(entry, cache.findEntry(id))
      assertSame(entry, cache.requireEntry(id))
      assertEquals(listOf(entry), cache.getAllEntries())
      // filterEntries gets each client id with its entry; a filter that matches nothing yields an
      // empty list, not null.
      assertEquals(listOf(entry), cache.filterEntries { clientId, _ -> clientId == id })
      assertEquals(emptyList<WireEntry>(), cache.filterEntries { clientId, _ -> clientId != id })
      assertSame(session, cache.findSession(id))
      // An unknown id gives null rather than an exception.
      assertNull(cache.findSession(ClientId("bob")))
      // the same entries as the widget reads them
      assertSame(entry, cache.getEntry(id))
      assertEquals(listOf(entry), cache.getEntries())
      // getDelays hands back the transport's own delays object, compared by identity, and null for
      // an unknown id.
      assertSame(session.protocol().delays(), cache.getDelays(id))
      assertNull(cache.getDelays(ClientId("bob")))

      // Stamps bracketing refresh: lastSeen must fall between them, so with before = 1000 and an
      // end stamp of 1003 only 1000..1003 passes.
      val before = System.currentTimeMillis()
      cache.refresh(id)
      assertTrue(entry.lastSeen!! in before..System.currentTimeMillis())
      // closeIfPresent resets lastSeen to null; removal and the end of the transport are checked
      // only after closeById.
      cache.closeIfPresent(id)
      assertNull(entry.lastSeen)

      cache.closeById(id)
      assertFalse(cache.contains(id))
      // the transport is ended: the peer reads the end of the stream
      assertEquals(-1, peer.getInputStream().read())
      // Closing reaches the protocol's lifetime too, not only the socket the peer reads from.
      assertFalse(session.protocol().lifetime.isAlive)
      // Once removed, requireEntry throws IllegalStateException instead of returning null.
      assertThrows<IllegalStateException> { cache.requireEntry(id) }
    }
  }

  @Test
  fun `refused entries, ended transports and a missing connect timeout`() {
    // Built without a connect timeout, which the last line shows is refused when reconnect is on.
    val cache = ClientConnectionCache(lifetime, keepAlive = false)
    val id = ClientId("alice")
    val first = cache.putFake("alice")
    // A second put for an id already stored throws IllegalStateException, and the first entry
    // stays.
    assertThrows<IllegalStateException> { cache.put(id, WireEntry(ConnectionInfo(id, FakeSession(lifetime)))) }
    assertSame(first, cache.requireEntry(id).connection())
    // without a current transport there is no session
    first.connected.set(false)
    assertNull(cache.findSession(id))
    // an entry whose transport ends leaves the cache; one whose transport has ended is not stored
    first.lifetime.terminate()
    assertFalse(cache.contains(id))
    // Putting an entry whose session lifetime has already ended is dropped without an exception.
    cache.put(id, WireEntry(ConnectionInfo(id, first)))
    assertFalse(cache.contains(id))

    val second = cache.putFake("alice")
    // Removing an absent id does nothing; removing a present one also ends the fake's lifetime,
    // which may happen after the call returns, hence the polling.
    cache.removeIfPresent(ClientId("bob"))
    cache.removeIfPresent(id)
    assertFalse(cache.contains(id))
    waitUntil { !second.lifetime.isAlive }

    // reconnect = true needs a connectTimeout; constructing without one throws
    // IllegalStateException.
    assertThrows<IllegalStateException> { ClientConnectionCache(lifetime, keepAlive = false, reconnect = true) }
  }

  @Test
  fun `entries not refreshed in time and silent sessions are disconnected`() {
    // A 150 ms connect timeout with no loops running, so expiry is only read through
    // isExpiredForTest and applied by an explicit call.
    val manual = ClientConnectionCache(lifetime, keepAlive = false, connectTimeout = Duration.ofMillis(150))
    manual.putFake("alice")
    // An entry never refreshed does not count as expired; the 'unseen' entries below rely on the
    // same rule.
    assertFalse(manual.isExpiredForTest(ClientId("alice")))
    val refreshed = System.currentTimeMillis()
    manual.refresh(ClientId("alice"))
    // Expiry is counted from the refresh, so it must not turn true before 150 ms have passed since
    // the stamp taken just before it.
    waitUntil { manual.isExpiredForTest(ClientId("alice")) }
    assertTrue(System.currentTimeMillis() - refreshed >= 150)
    // Here the stale entry leaves the cache on this explicit call.
    manual.expireStaleEntries()
    assertFalse(manual.contains(ClientId("alice")))
    // refreshed within its connect timeout, an entry does not expire
    val inTime = ClientConnectionCache(lifetime, keepAlive = false, connectTimeout = Duration.ofMinutes(10))
    inTime.putFake("alice")
    inTime.refresh(ClientId("alice"))
    assertFalse(inTime.isExpiredForTest(ClientId("alice")))
    // without a connect timeout nothing expires
    val untimed = ClientConnectionCache(lifetime, keepAlive = false)
    untimed.putFake("alice")
    untimed.refresh(ClientId("alice"))
    assertFalse(untimed.isExpiredForTest(ClientId("alice")))

    // the reconnect loop disconnects an entry once the connect timeout has passed since its refresh
    val timed = ClientConnectionCache(
      lifetime, keepAlive = false, reconnect = true, connectTimeout = Duration.ofMillis(150), idleTimeout = Duration.ofMillis(20))
    // Only 'stale' is refreshed, so only it can pass the 150 ms connect timeout; 'unseen' shows
    // that an entry never refreshed is kept by the reconnect loop.
    val stale = timed.putFake("stale")
    timed.putFake("unseen")
    val refreshedAt = System.currentTimeMillis()
    timed.refresh(ClientId("stale"))
    waitUntil { !timed.contains(ClientId("stale")) }
    // Removal must not come before 150 ms after the refresh stamp; the session's lifetime ends
    // afterwards, so it is polled separately.
    assertTrue(System.currentTimeMillis() - refreshedAt >= 150)
    waitUntil { !stale.lifetime.isAlive }
    assertTrue(timed.contains(ClientId("unseen")))

    // the keep-alive loop disconnects an entry whose session has been silent past the expiry threshold
    val keepAlive = ClientConnectionCache(lifetime, idleTimeout = Duration.ofMillis(20), expiryMillis = 100)
    keepAlive.putFake("talking")
    val gone = keepAlive.putFake("gone")
    // Disconnected but never refreshed, this entry is kept, so silence only counts for refreshed
    // entries.
    keepAlive.putFake("unseen").connected.set(false)
    keepAlive.refresh(ClientId("talking"))
    keepAlive.refresh(ClientId("gone"))
    // Silence is timed from when connected turns false: 'gone' must leave strictly later than 100
    // ms after this stamp, e.g. silent at 0 ms and removed at 120 ms.
    val silentFrom = System.currentTimeMillis()
    gone.connected.set(false)
    waitUntil { !keepAlive.contains(ClientId("gone")) }
    assertTrue(System.currentTimeMillis() - silentFrom > 100)
    waitUntil { !gone.lifetime.isAlive }
    // 'talking' stays connected, so it never goes silent and is kept.
    assertTrue(keepAlive.contains(ClientId("talking")))
    assertTrue(keepAlive.contains(ClientId("unseen")))
  }

  @Test
  fun `a session whose peer drops goes down, and the keep-alive removes it once down past the expiry`() {
    // Collects every Throwable attached to a record on ConnectionFactory's logger; only the last
    // assertion reads it.
    val failures = ConcurrentLinkedQueue<Throwable>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        record.thrown?.let(failures::add)
      }

      override fun flush() {}
      override fun close() {}
    }
    // Attached before the transport exists and removed in finally, so later tests see the logger
    // unchanged.
    val logger = Logger.getLogger(ConnectionFactory::class.java.name)
    logger.addHandler(handler)
    try {
      val peer = TestPeer(lifetime)
      // A registry with one TCP creator aimed at the test peer supplies the session.
      val registry = TransportCreatorRegistry(lifetime).apply { register(ConnectionFactory(peer.address)) }
      val cache = ClientConnectionCache(lifetime, idleTimeout = Duration.ofMillis(20), expiryMillis = 100)
      runBlocking {
        // Bounds the whole scenario at 20 s so a stuck await fails the test instead of hanging it.
        withTimeout(20.seconds) {
          val session = registry.createTransport(lifetime)
          // The accepted remote end of this connection, used to drop it.
          val remote = peer.next()
          val id = ClientId("alice")
          cache.put(id, WireEntry(ConnectionInfo(id, session)))
          cache.refresh(id)
          assertEquals(WireConnectionState.CONNECTED, session.protocol().state().value)
          // The receive starts on an IO thread before the drop, so the close must fail a call
          // already waiting, not only later ones.
          val waiting = async(Dispatchers.IO) { runCatching { session.receiveFrame() } }

          val droppedAt = System.currentTimeMillis()
          // Dropping the remote channel must take the session to DISCONNECTED, then have the
          // keep-alive remove it more than 100 ms after the drop, then end its protocol lifetime.
          remote.channel.close()
          assertTrue(waiting.await().isFailure)
          waitUntil { !session.protocol().connected.value }
          assertEquals(WireConnectionState.DISCONNECTED, session.protocol().state().value)
          waitUntil { !cache.contains(id) }
          assertTrue(System.currentTimeMillis() - droppedAt > 100)
          waitUntil { !session.protocol().lifetime.isAlive }
        }
      }
      // Dropping the peer may log errors, but none may be an IllegalStateException; the collected
      // failures form the message if one is.
      assertTrue(failures.none { it is IllegalStateException }, "$failures")
    }
    finally {
      logger.removeHandler(handler)
    }
  }

  /**
   * Puts a FakeSession under the given name and returns it, so a test can flip connected or end
   * its lifetime.
   */
  private fun ClientConnectionCache.putFake(name: String): FakeSession =
    FakeSession(lifetime).also { put(ClientId(name), WireEntry(ConnectionInfo(ClientId(name), it))) }

  /**
   * Polls every 5 ms and throws IllegalStateException through check after 5 s; a condition already
   * true returns at once.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(5)
    }
  }

  /** A transport that carries nothing: open while connected, ended by its handle. */
  private class FakeSession(parent: Lifetime) : ClientSession, FrameProtocol {
    /**
     * Nested in the parent, so tearDown ends it; handle() and the tests also terminate it
     * directly.
     */
    override val lifetime: LifetimeDefinition = parent.createNested()
    /**
     * Starts true and is read by isOpen, so setting it false leaves the session with no current
     * transport.
     */
    override val connected = Property(true)
    override val name = "fake"
    override val frameFormat = 0
    override val frameHandler = ClientSession.FrameHandler {}
    /**
     * The receive calls throw, so a fake must never be read from.
     */
    override suspend fun receiveFrame(): Frame = throw UnsupportedOperationException()
    override suspend fun awaitAck(): AckFrame = throw UnsupportedOperationException()
    override fun setAttemptIndex(index: Int) {}
    override fun handle() = ClientSession.TransportHandle { lifetime.terminate() }
    override fun protocol() = this
    /**
     * A new CONNECTED property on each call; the fake never reports another state.
     */
    override fun state() = Property(WireConnectionState.CONNECTED)
    override fun delays() = null
    override fun isOpen() = connected.value
    override fun send(frame: Frame) {}
    override suspend fun receive(): AckFrame = throw UnsupportedOperationException()
  }
}
