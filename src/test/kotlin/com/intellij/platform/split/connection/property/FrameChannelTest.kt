/*
 * Tests FrameChannel's frame numbering, acknowledgement and resume behaviour, with one client
 * channel per test talking to a TestPeer. The registry holds a single ConnectionFactory for the
 * peer's address. Each registry.createTransport call is paired with the following peer.next(),
 * which hands over the peer's end of that same connection, so the two calls must stay in that
 * order. A second FrameChannel, received, applies acknowledgeOrDrop on the peer's side, so the
 * same acceptance rules are checked in both directions. Every transport and channel shares one
 * lifetime, which is terminated after each test.
 */
package com.intellij.platform.split.connection.property

import com.intellij.platform.split.connection.TestPeer
import com.intellij.platform.split.connection.creation.TransportCreatorRegistry
import com.intellij.platform.split.connection.nextFrame
import com.intellij.platform.split.connection.socket.ConnectionFactory
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.DataFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeRequestFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeResponseFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** FrameChannel over TCP transports to a loopback peer; the test plays the peer's part with the same classes. */
class FrameChannelTest {
  private val lifetime = LifetimeDefinition()
  private val peer = TestPeer(lifetime)
  private val registry = TransportCreatorRegistry(lifetime).apply { register(ConnectionFactory(peer.address)) }

  /** The peer's record of what it received: it accepts each new frame once. */
  private val received = FrameChannel(lifetime, "peer", false)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  /**
   * The 20 s bound turns a frame that never arrives into a test failure instead of a hang.
   */
  private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20.seconds, block) }

  @Test
  fun `delivers numbered frames, drops confirmed ones and resumes on a new transport`() = test {
    val first = registry.createTransport(lifetime)
    val firstPeer = peer.next()
    val channel = FrameChannel(lifetime, "client", true)
    channel.setTransport(first)
    listOf("a", "bb", "ccc").forEach { channel.sendBytes(it.toByteArray()) }
    val delivered = List(3) { firstPeer.nextFrame() as DataFrame }
    // Data frames are numbered from 1 in the order they are sent.
    assertEquals(listOf(1, 2, 3), delivered.map { it.number() })
    assertEquals(listOf(true, true, true), delivered.map(received::acknowledgeOrDrop))
    // Until the peer confirms them, all 1 + 2 + 3 = 6 payload bytes are kept for a possible
    // replay.
    assertEquals(6, channel.pendingBytes)

    // the peer's frame confirms 2: frames 1 and 2 are dropped, 3 stays for a replay
    firstPeer.writeFrame(DataFrame(1, 2, "ok".toByteArray()))
    assertTrue(channel.acknowledgeOrDrop(first.receiveFrame() as DataFrame))
    // Only "ccc" remains pending: 6 - 1 - 2 = 3.
    assertEquals(3, channel.pendingBytes)

    // the transport is lost: the next frames are kept, not delivered
    first.handle().release()
    channel.sendBytes("dddd".toByteArray())
    channel.sendBytes("eeeee".toByteArray())
    // Pending grows to 3 + 4 + 5 = 12 once both new frames are queued; the loop waits for that
    // rather than assuming it happens at once.
    while (channel.pendingBytes != 12L) delay(5)

    val second = registry.createTransport(lifetime)
    val secondPeer = peer.next()
    channel.setTransport(second)
    // Runs in async because sendToProtocol waits for the ResumeResponseFrame, which the test
    // writes only after reading the request.
    val resume = async { channel.sendToProtocol(second) }
    // The request carries 1, the number of the "ok" frame, the last peer frame the channel
    // accepted.
    assertEquals(1, (secondPeer.nextFrame() as ResumeRequestFrame).number)
    // The answer 3 tells the channel that the peer already holds frames up to 3, so only 4 and 5
    // are replayed.
    secondPeer.writeFrame(ResumeResponseFrame(3))
    resume.await()
    val replayed = List(2) { secondPeer.nextFrame() as DataFrame }
    assertEquals(listOf(4 to "dddd", 5 to "eeeee"), replayed.map { it.number() to String(it.bytes()) })
    // received saw frames 1 to 3 earlier, so 4 and 5 are new to it and accepted.
    assertEquals(listOf(true, true), replayed.map(received::acknowledgeOrDrop))
    // The response dropped "ccc"; "dddd" and "eeeee" (4 + 5 = 9 bytes) wait for confirmation.
    assertEquals(9, channel.pendingBytes)
  }

  @Test
  fun `keeps unconfirmed frames, refuses repeated or older frames, fails to send after reset`() = test {
    val session = registry.createTransport(lifetime)
    val remote = peer.next()
    val channel = FrameChannel(lifetime, "client", true)
    channel.setTransport(session)
    channel.sendBytes("ab".toByteArray())
    // The peer reads frame 1, which carries "ab", so that frame's 2 bytes are the only pending
    // state in this test.
    remote.nextFrame()

    // a frame that confirms nothing drops nothing
    remote.writeFrame(DataFrame(1, 0, ByteArray(0)))
    val frame = session.receiveFrame() as DataFrame
    assertTrue(channel.acknowledgeOrDrop(frame))
    assertEquals(2, channel.pendingBytes)
    // The same frame a second time is refused as a repeat.
    assertFalse(channel.acknowledgeOrDrop(frame))
    // an older frame is refused, yet what it confirms is dropped
    assertFalse(channel.acknowledgeOrDrop(DataFrame(0, 1, ByteArray(0))))
    // The older frame's confirmation of 1 dropped "ab", leaving 0.
    assertEquals(0, channel.pendingBytes)

    channel.reset()
    // After reset, sending throws IllegalStateException, and its message starts with the channel's
    // name, here "client".
    val error = assertThrows<IllegalStateException> { channel.sendFrame(AckFrame()) }
    assertTrue(error.message!!.startsWith(channel.name), error.message)
  }
}
