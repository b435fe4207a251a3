package com.intellij.platform.split.connection

import com.intellij.platform.split.connection.buffering.SplitChannelConnection
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.FrameException
import com.intellij.platform.split.connection.transport.buffering.frames.ReadyAck
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/** The remote side on a loopback port, as the remote would build it: each transport it accepts is framed by SplitChannelConnection and answered with [answer]. */
class TestPeer(private val lifetime: Lifetime, private val answer: Frame? = ReadyAck(true)) {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  val address = server.localAddress as InetSocketAddress
  private val accepted = Channel<SplitChannelConnection>(Channel.UNLIMITED)

  init {
    lifetime.onTermination { server.close() }
    thread(isDaemon = true, name = "test peer") {
      while (true) {
        val channel = runCatching { server.accept() }.getOrNull() ?: break
        lifetime.onTermination { channel.close() }
        val connection = SplitChannelConnection(lifetime, "test peer", channel)
        connection.startReading()
        answer?.let(connection::writeFrame)
        accepted.trySend(connection)
      }
    }
  }

  /** The next transport a client opened. */
  suspend fun next(): SplitChannelConnection = withTimeout(5.seconds) { accepted.receive() }
}

/** The next frame the other side sent, of any kind. */
suspend fun SplitChannelConnection.nextFrame(): Frame =
  withTimeout(5.seconds) { try { receiveFrame() } catch (e: FrameException) { e.actual } }
