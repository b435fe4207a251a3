/*
 * Checks how SocketConnection follows a non-blocking SocketChannel whose connect is already
 * underway: its connected property leaves IdleState for ConnectedState or for a ConnectionError.
 * run gives each test a fresh lifetime and a loopback server on a free port, and bounds the body
 * by 5 s. Whatever the outcome, it then terminates the lifetime and closes the server. settled
 * waits for the first value other than IdleState, so tests see the result of the connect however
 * long it took.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectionError
import com.intellij.platform.split.connection.property.IdleState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** SocketConnection following a non-blocking SocketChannel that connects over loopback. */
internal class SocketConnectionTest {
  private fun run(block: suspend CoroutineScope.(LifetimeDefinition, ServerSocketChannel) -> Unit) {
    val lifetime = LifetimeDefinition()
    val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    try {
      runBlocking { withTimeout(5.seconds) { block(lifetime, server) } }
    }
    finally {
      lifetime.terminate()
      server.close()
    }
  }

  /**
   * In non-blocking mode connect may return before the connection is made; finishing it is left to
   * SocketConnection.
   */
  private fun connecting(address: SocketAddress) = SocketChannel.open().apply {
    configureBlocking(false)
    connect(address)
  }

  private suspend fun SocketConnection.settled() = connected.asFlow().first { it != IdleState }

  @Test
  fun `a connecting channel becomes connected, each change is logged, and the lifetime closes it`() = run { lifetime, server ->
    val messages = ConcurrentLinkedQueue<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        messages += record.message
      }

      override fun flush() {}
      override fun close() {}
    }
    // Transition messages are expected on the logger named after ConnectionFactory, so that is the
    // one watched here.
    val logger = Logger.getLogger(ConnectionFactory::class.java.name)
    logger.addHandler(handler)
    try {
      val channel = connecting(server.localAddress)
      val socket = SocketConnection(lifetime, "loopback", channel)
      assertEquals(ConnectedState, socket.settled())
      // A message that names both the Idle and Connected states records the move between them.
      assertTrue(messages.any { "$IdleState" in it && "$ConnectedState" in it }, "$messages")
      // isOpen is read right after terminate, so closing the channel must already be done when
      // terminate returns.
      lifetime.terminate()
      assertFalse(channel.isOpen)
    }
    finally {
      logger.removeHandler(handler)
    }
  }

  @Test
  fun `a connect still pending at the first finish completes once the server has room`() = run { lifetime, _ ->
    ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1).use { server ->
      // a backlog of 1 queues two connections: the third one's connect stays pending until one is accepted
      val queued = List(2) { SocketChannel.open(server.localAddress) }
      // Created while the backlog is full, so SocketConnection's first attempt to finish the
      // connect finds it still pending.
      val socket = SocketConnection(lifetime, "pending", connecting(server.localAddress))
      // Accepting and closing the queued connections frees the backlog, and the pending connect
      // can then complete.
      queued.forEach { server.accept().close(); it.close() }
      assertEquals(ConnectedState, socket.settled())
    }
  }

  @Test
  fun `a refused connect ends in ConnectionError, and a closed channel is refused`() = run { lifetime, server ->
    val address = server.localAddress
    // With the server closed, nothing listens on the address, so the connect is refused.
    server.close()
    val state = SocketConnection(lifetime, "refused", connecting(address)).settled()
    assertTrue(state is ConnectionError && state.cause is ConnectException, "$state")
    // A channel that is already closed is rejected by the constructor with
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { SocketConnection(lifetime, "closed", SocketChannel.open().apply { close() }) }
  }
}
