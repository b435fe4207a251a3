/*
 * Opens the direct TCP transport. createTransport connects a non-blocking socket and waits on
 * SocketConnection's state until the connect settles. It then switches the socket to blocking and
 * wraps it as a BufferedByteChannel under a SplitChannelConnection inside a TcpSession. TcpSession
 * mirrors the socket state into its own connected and WireConnectionState properties and queues
 * outgoing frames for a coroutine that writes them after the emulated delay. Once frameHandler is
 * invoked, it runs a read loop that splits acks from other frames. Everything lives on one nested
 * lifetime, and terminating it through handle closes the send queue and ends the coroutines
 * launched on it.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.buffering.BufferedByteChannel
import com.intellij.platform.split.connection.buffering.SplitChannelConnection
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.TransportCreator
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ConnectionError
import com.intellij.platform.split.connection.property.IdleState
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.WireDelays
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.FrameException
import com.intellij.platform.split.connection.transport.buffering.frames.FrameParser
import com.intellij.platform.split.connection.transport.buffering.frames.FrameSink
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import java.net.InetSocketAddress
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The direct TCP transport: a socket to [address], tracked by [SocketConnection], written through a
 * [BufferedByteChannel] and framed by [SplitChannelConnection].
 */
class ConnectionFactory(private val address: InetSocketAddress) : TransportCreator {
  override val type: TransportType = TransportType.TCP

  /**
   * For localhost port 5990 the name is tcp:localhost:5990; hostString gives the host as given,
   * without a reverse lookup.
   */
  override val name: String = "tcp:${address.hostString}:${address.port}"

  override suspend fun createTransport(lifetime: Lifetime): ClientSession? {
    // Nested so that a failed connect or a session's handle ends only this transport, while ending
    // the caller's lifetime still ends it too.
    val transportLifetime = lifetime.createNested()
    val channel = SocketChannel.open()
    channel.configureBlocking(false)
    // In non-blocking mode connect only starts the handshake; its outcome is observed through
    // SocketConnection's state below.
    channel.connect(address)
    val socket = SocketConnection(transportLifetime, name, channel)
    // Suspends until the state leaves Idle and Connecting, taking the first settled outcome.
    val state = socket.connected.asFlow().first { it != IdleState && it != ConnectingState }
    if (state !is ConnectedState) {
      // The nested lifetime ends before the ConnectionError's cause is rethrown, so the socket
      // tracking ends with it.
      transportLifetime.terminate()
      throw (state as ConnectionError).cause
    }
    // The buffered writer and the frame reader below work on the socket in blocking mode.
    channel.configureBlocking(true)
    val buffered = BufferedByteChannel(transportLifetime, name, channel, FLUSH_TIMEOUT)
    return TcpSession(transportLifetime, name, socket, SplitChannelConnection(transportLifetime, name, buffered))
  }

  private class TcpSession(
    private val transportLifetime: LifetimeDefinition,
    private val baseName: String,
    socket: SocketConnection,
    private val connection: SplitChannelConnection,
  ) : ClientSession, FrameProtocol {
    /**
     * Volatile so that name, read on other threads, sees the index set by setAttemptIndex.
     */
    @Volatile
    private var attemptIndex = 0

    /**
     * Null until frameHandler is invoked; receiveFrame fails until then.
     */
    @Volatile
    private var sink: FrameSink? = null

    private val delays = WireDelays()
    /**
     * Each frame carries the time send was called, so the writer waits only what is left of the
     * delay. Unlimited capacity means send never blocks and fails only after the close on
     * termination.
     */
    private val outgoing = Channel<Pair<TimeSource.Monotonic.ValueTimeMark, Frame>>(Channel.UNLIMITED)

    override val connected = Property(false)
    private val state = Property(WireConnectionState.INITIAL)

    init {
      // Idle and Connecting map to INITIAL and Connected to CONNECTED; any other state, such as an
      // error, maps to DISCONNECTED. connected is true only in the Connected state.
      socket.connected.advise(transportLifetime) {
        connected.set(it is ConnectedState)
        state.set(when (it) {
          IdleState, ConnectingState -> WireConnectionState.INITIAL
          ConnectedState -> WireConnectionState.CONNECTED
          else -> WireConnectionState.DISCONNECTED
        })
      }
      // Frames leave in order, each once the emulated delay has passed since it was sent.
      transportLifetime.launch(Dispatchers.IO) {
        for ((sentAt, frame) in outgoing) {
          // The delay is read when the frame is dequeued. With 100 ms emulated and a frame queued
          // 30 ms ago, it waits 70 ms, and a negative remainder returns at once. A frame also
          // waits behind the one before it.
          delay(delays.emulator().delay - sentAt.elapsedNow())
          connection.writeFrame(frame)
        }
      }
      // Closing the queue ends the writer's loop and makes later send calls fail.
      transportLifetime.onTermination { outgoing.close() }
    }

    /**
     * For example baseName#0 before any setAttemptIndex call, and baseName#3 after
     * setAttemptIndex(3).
     */
    override val name: String get() = "$baseName#$attemptIndex"

    override val frameFormat: Int get() = FrameParser.FORMAT

    private val acks = Channel<AckFrame>(Channel.UNLIMITED)

    // Reads the peer's frames: acks are kept for receive(), the others go to the sink; both end with the reader.
    override val frameHandler = ClientSession.FrameHandler { frameSink ->
      sink = frameSink
      connection.startReading()
      transportLifetime.launch(Dispatchers.IO) {
        try {
          while (true) {
            try {
              // receiveFrame hands back acks only; keep-alives are skipped before they get here.
              acks.send(connection.receiveFrame())
            }
            catch (e: FrameException) {
              // A non-ack frame arrives wrapped in FrameException and goes to the sink instead.
              frameSink.accept(e.actual)
            }
          }
        }
        catch (e: Throwable) {
          acks.close(e)
          frameSink.close(e)
        }
      }
    }

    /**
     * Throws IllegalStateException before frameHandler has been invoked.
     */
    override suspend fun receiveFrame(): Frame = checkNotNull(sink) { "$name is not handled yet" }.receive()

    /**
     * Takes the next ack in arrival order from the same queue as receive.
     */
    override suspend fun awaitAck(): AckFrame = receive()

    override fun setAttemptIndex(index: Int) {
      attemptIndex = index
    }

    /**
     * The handle terminates the whole transport lifetime, not just the socket.
     */
    override fun handle() = ClientSession.TransportHandle { transportLifetime.terminate() }

    override fun protocol(): FrameProtocol = this

    override val lifetime: Lifetime get() = transportLifetime

    override fun state(): IPropertyView<WireConnectionState> = state

    override fun delays(): WireDelays = delays

    /**
     * False once the lifetime ends or the connection's channel is closed.
     */
    override fun isOpen(): Boolean = transportLifetime.isAlive && connection.channel.isOpen

    override fun send(frame: Frame) {
      // Non-suspending; ClosedChannelException signals that the transport's lifetime has ended.
      if (outgoing.trySend(TimeSource.Monotonic.markNow() to frame).isFailure) throw ClosedChannelException()
    }

    override suspend fun receive(): AckFrame = acks.receive()
  }

  private companion object {
    /**
     * BufferedByteChannel writes out queued bytes once this much time has passed, so frames reach
     * the socket with at most about 1 ms of added wait.
     */
    private val FLUSH_TIMEOUT = 1.milliseconds
  }
}
