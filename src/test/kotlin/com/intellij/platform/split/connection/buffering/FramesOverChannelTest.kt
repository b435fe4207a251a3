/*
 * Exercises frame transport over loopback socket pairs: SplitChannelConnection writing and reading
 * frames, and its read loop on peer close and bad size prefixes. It also covers
 * BufferedByteChannel's timed flush and its failure handling. Each test goes through run, which
 * gives it a fresh lifetime and a five-second limit, then closes every socket socketPair made and
 * terminates the lifetime. Tests that read through subscribers first call subscribed, which waits
 * until a keep-alive round trip shows the reader is live before real frames go out.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.DataFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.FrameException
import com.intellij.platform.split.connection.transport.buffering.frames.IgnorableFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResendFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeResponseFrame
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** SplitChannelConnection, its ConnectionCloser read loop and BufferedByteChannel over real loopback sockets. */
internal class FramesOverChannelTest {
  /**
   * Every socket socketPair opens, kept so run can close them all, also after a failing test.
   */
  private val sockets = mutableListOf<SocketChannel>()

  /**
   * Binds a server to an ephemeral loopback port, connects a client and accepts it. use closes the
   * server socket right away while both connected ends stay open. Element 0 is the connecting
   * side, element 1 the accepted side.
   */
  private fun socketPair(): List<SocketChannel> =
    ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { server ->
      listOf(SocketChannel.open(server.localAddress), server.accept()).also { sockets += it }
    }

  /**
   * Wraps both ends directly, without buffering, under the names end0 and end1.
   */
  private fun connections(lifetime: Lifetime) = socketPair().mapIndexed { i, s -> SplitChannelConnection(lifetime, "end$i", s) }

  private fun run(block: suspend CoroutineScope.(LifetimeDefinition) -> Unit) {
    val lifetime = LifetimeDefinition()
    try {
      // The timeout fails a test that waits on a frame that never arrives instead of blocking the
      // suite.
      runBlocking { withTimeout(5.seconds) { block(lifetime) } }
    }
    finally {
      // Runs even when the block throws, so no socket or lifetime outlives a failed test.
      sockets.forEach { it.close() }
      lifetime.terminate()
    }
  }

  // Subscribes to [reader] and starts it; its flow keeps nothing for late collectors, so [writer] sends keep-alives until one arrives.
  private suspend fun subscribed(lifetime: Lifetime, writer: SplitChannelConnection, reader: SplitChannelConnection): Channel<Frame> {
    val frames = Channel<Frame>(Channel.UNLIMITED)
    reader.subscribe(lifetime, { true }) { frames.trySend(it) }
    reader.start()
    reader.startReading()
    // Each round waits 50 ms for the keep-alive to come back through the subscriber; null means
    // nothing arrived yet, so another is sent. Keep-alives arriving later stay in frames, so
    // callers filter IgnorableFrame out.
    while (withTimeoutOrNull(50.milliseconds) { writer.writeFrame(IgnorableFrame()); frames.receive() } == null) continue
    return frames
  }

  @Test
  fun `frames written on one end reach the subscribers of the other equal and in order`() = run { lifetime ->
    val (a, b) = socketPair()
    // Joined as the TCP transport joins it: frames over a BufferedByteChannel.
    val writer = SplitChannelConnection(lifetime, "writer", BufferedByteChannel(lifetime, "writer", a, 1.milliseconds))
    val frames = subscribed(lifetime, writer, SplitChannelConnection(lifetime, "reader", b))
    // Data sizes 0, 1, 1000 and 200_000 bytes with confirmed numbers 0, 0, 500 and 100_000 cover
    // an empty body and a large one. Frame equality compares wire bytes, so the assertion checks
    // every byte.
    val sent = listOf(0, 1, 1000, 200_000).map { DataFrame(it, it / 2, Random.nextBytes(it)) } + ResendFrame(3) + ResumeResponseFrame(2)
    sent.forEach { writer.writeFrame(it) }
    // take stops after exactly the sent count, so trailing keep-alives do not matter.
    assertEquals(sent, frames.receiveAsFlow().filter { it !is IgnorableFrame }.take(sent.size).toList())
  }

  @Test
  fun `receiveFrame hands back acks, skips keep-alives and refuses other frames`() = run { lifetime ->
    val (writer, reader) = connections(lifetime)
    // Before startReading, receiveFrame fails with IllegalStateException.
    assertTrue(runCatching { reader.receiveFrame() }.exceptionOrNull() is IllegalStateException)
    reader.startReading()
    // A second read loop would split the frames below between two readers.
    reader.startReading()
    val data = DataFrame(1, 0, ByteArray(100))
    listOf(IgnorableFrame(), AckFrame(), IgnorableFrame(), ResumeResponseFrame(4), data).forEach { writer.writeFrame(it) }
    // The leading keep-alives are skipped, so AckFrame comes first, then ResumeResponseFrame, an
    // AckFrame subclass.
    assertEquals(AckFrame(), reader.receiveFrame())
    assertEquals(ResumeResponseFrame(4), reader.receiveFrame())
    // A DataFrame is not an ack, so receiveFrame throws FrameException carrying that frame.
    assertEquals(data, (runCatching { reader.receiveFrame() }.exceptionOrNull() as FrameException).actual)
    // Once start is called, receiveFrame fails with IllegalStateException again.
    reader.start()
    assertTrue(runCatching { reader.receiveFrame() }.exceptionOrNull() is IllegalStateException)
  }

  @Test
  fun `the read loop closes everything when the peer closes and reports a bad frame size`() = run { lifetime ->
    val (peer, reader) = connections(lifetime)
    reader.startReading()
    // Closing the peer ends the reader's loop: receiveFrame throws ClosedReceiveChannelException,
    // the reader's channel is closed, and outgoingErrors closes without an element.
    peer.channel.close()
    assertTrue(runCatching { reader.receiveFrame() }.exceptionOrNull() is ClosedReceiveChannelException)
    assertFalse(reader.channel.isOpen)
    assertNull(reader.outgoingErrors.channel.receiveCatching().getOrNull())

    // Size prefixes of -1 and 300_000_001 must both reach subscribeErrors as an
    // IllegalStateException naming the size.
    for (size in listOf(-1, 300_000_001)) {
      val (writer, bad) = connections(lifetime)
      val errors = Channel<Throwable>(Channel.UNLIMITED)
      bad.subscribeErrors(lifetime) { errors.trySend(it) }
      // The keep-alive handshake first shows the read loop is running, so the raw int below is
      // read where a frame size is expected.
      subscribed(lifetime, writer, bad)
      // Writes just four bytes straight to the socket, bypassing writeFrame; flip limits the
      // buffer to them.
      writer.channel.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(size).flip())
      val error = errors.receive()
      assertTrue(error is IllegalStateException && "$size" in error.message!!, "$error")
    }
  }

  @Test
  fun `BufferedByteChannel flushes queued writes in order after its flush timeout`() = run { lifetime ->
    val (a, b) = socketPair()
    // With a 100 ms flush timeout, queued bytes must not reach the peer before 100 ms have passed.
    val buffered = BufferedByteChannel(lifetime, "timed", a, 100.milliseconds)
    val start = TimeSource.Monotonic.markNow()
    val parts = List(3) { Random.nextBytes(1000 * (it + 1)) }
    // Writes of 1000, 2000 and 3000 bytes each report their full size as written.
    parts.forEach { assertEquals(it.size, buffered.write(ByteBuffer.wrap(it))) }
    val received = ByteBuffer.allocate(parts.sumOf { it.size })
    // readAll blocks until all 6000 bytes arrive; runInterruptible lets the five-second timeout
    // cancel it.
    runInterruptible(Dispatchers.IO) { b.readAll(received) }
    assertTrue(start.elapsedNow() >= 100.milliseconds)
    // The received bytes are the three parts concatenated in write order.
    assertArrayEquals(parts.reduce(ByteArray::plus), received.array())
  }

  // Fails every write and stays open; close waits for [release], so a write can race the failure handling.
  private class FailingChannel(private val message: String) : ByteChannel, GatheringByteChannel {
    /**
     * Counted down when close starts, so the test can wait until failure handling reaches close.
     */
    val closing = CountDownLatch(1)
    /**
     * close blocks on this for up to five seconds, holding the failure handling while the test
     * writes again.
     */
    val release = CountDownLatch(1)

    override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long = throw IOException(message)
    override fun write(srcs: Array<out ByteBuffer>): Long = throw IOException(message)
    override fun write(src: ByteBuffer): Int = throw IOException(message)
    /**
     * Reads report end of stream and isOpen stays true, so only the failed write and the close
     * call shape the outcome.
     */
    override fun read(dst: ByteBuffer): Int = -1
    override fun isOpen(): Boolean = true
    override fun close() {
      closing.countDown()
      release.await(5, TimeUnit.SECONDS)
    }
  }

  @Test
  fun `BufferedByteChannel refuses writes after its lifetime and rethrows a flush failure unless the peer is gone`() = run { lifetime ->
    val ended = lifetime.createNested()
    val closed = BufferedByteChannel(ended, "ended", socketPair()[0], 1.milliseconds)
    ended.terminate()
    assertThrows<ClosedChannelException> { closed.write(ByteBuffer.allocate(1)) }

    // A timed-out connection's failure is rethrown to the next writer, while a broken pipe lets
    // the next write return without an exception.
    for ((message, rethrown) in listOf("Connection timed out" to true, "Broken pipe" to false)) {
      val failing = FailingChannel(message)
      val buffered = BufferedByteChannel(lifetime, message, failing, 1.milliseconds)
      // This write succeeds. Its flush about 1 ms later hits the IOException, and the handling
      // calls close.
      buffered.write(ByteBuffer.allocate(1))
      assertTrue(failing.closing.await(5, TimeUnit.SECONDS))
      // This write happens while close is blocked, racing the failure handling.
      val next = runCatching { buffered.write(ByteBuffer.allocate(1)) }
      // Lets close finish so cleanup does not wait out the five seconds.
      failing.release.countDown()
      assertEquals(if (rethrown) message else null, next.exceptionOrNull()?.message)
    }
  }
}
