/*
 * Runs a loopback echo peer and a client in one process, sends three lines as frames and prints
 * each echo. startEchoPeer accepts sockets on a daemon thread, wraps each in a
 * SplitChannelConnection and writes every accepted data frame back. main registers a
 * ConnectionFactory aimed at that peer, creates a transport, and for each line sends bytes,
 * receives one DataFrame and acknowledges it. Terminating the lifetime closes the server socket,
 * which ends the accept loop.
 */
import com.intellij.platform.split.connection.buffering.SplitChannelConnection
import com.intellij.platform.split.connection.creation.TransportCreatorRegistry
import com.intellij.platform.split.connection.property.FrameChannel
import com.intellij.platform.split.connection.socket.ConnectionFactory
import com.intellij.platform.split.connection.transport.buffering.frames.DataFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ReadyAck
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** A peer on a loopback port that takes each new transport and echoes every new data frame back. */
fun startEchoPeer(lifetime: Lifetime): InetSocketAddress {
  // Port 0 lets the system pick a free port; the chosen address is read back from localAddress at
  // the end.
  val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  lifetime.onTermination { server.close() }
  thread(isDaemon = true, name = "echo peer") {
    while (true) {
      // Once the lifetime closes the server socket, accept throws; runCatching turns that into
      // null and the loop breaks, ending the thread.
      val channel = runCatching { server.accept() }.getOrNull() ?: break
      val peer = SplitChannelConnection(lifetime, "echo peer", channel)
      val received = FrameChannel(lifetime, "echo peer", false)
      peer.subscribe(lifetime, { it is DataFrame }) { frame ->
        frame as DataFrame
        // Only frames that acknowledgeOrDrop accepts are echoed, with the incoming number in both
        // number arguments and the same bytes.
        if (received.acknowledgeOrDrop(frame)) peer.writeFrame(DataFrame(frame.number(), frame.number(), frame.bytes()))
      }
      // The handler is subscribed before start, so it is in place when frames begin to be pushed
      // to subscribers.
      peer.start()
      peer.startReading()
      // Each accepted connection gets one ReadyAck after reading has begun.
      peer.writeFrame(ReadyAck(true))
    }
  }
  return server.localAddress as InetSocketAddress
}

fun main() = runBlocking {
  val lifetime = LifetimeDefinition()
  try {
    val registry = TransportCreatorRegistry(lifetime)
    registry.register(ConnectionFactory(startEchoPeer(lifetime)))
    val session = registry.createTransport(lifetime)
    val channel = FrameChannel(lifetime, "example", true)
    channel.setTransport(session)
    for (line in listOf("hello", "frames over tcp", "goodbye")) {
      channel.sendBytes(line.toByteArray())
      // Exactly one frame is read per line sent; a frame that is not a DataFrame makes the cast
      // throw.
      val echo = session.receiveFrame() as DataFrame
      channel.acknowledgeOrDrop(echo)
      println("sent: $line, echoed: ${String(echo.bytes())}")
    }
  }
  finally {
    // Runs even when a send or receive throws, so the peer's server socket is always closed.
    lifetime.terminate()
  }
}
