/*
 * Routes UDP datagrams from one socket to handlers keyed by sender address: a daemon thread
 * receives into one shared buffer, copies each payload and calls every handler registered for that
 * source. Handlers are added per lifetime and removed when that lifetime ends. Closing the socket
 * unblocks receive, so the reader loop can end before the join.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

/**
 * A UDP payload never exceeds 65535 bytes, so any datagram fits in this buffer.
 */
private const val MAX_DATAGRAM_SIZE = 65536

/**
 * [IDatagramSocketWrapper] over a real [socket]: a reader thread hands every datagram to the handlers
 * advised on its sender's address. Ending [lifetime] closes the socket and joins the reader.
 */
class TurnDatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {

  /** Channel bindings of the TURN allocation made over this socket */
  val peersByChannel: ConcurrentHashMap<Char, ChannelInfo> = ConcurrentHashMap()

  /**
   * Copy-on-write lists let the reader iterate while other threads add or remove handlers.
   */
  private val handlersByAddress = ConcurrentHashMap<SocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()

  override val localAddress: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  private val reader = thread(isDaemon = true, name = "Datagram reader for $localAddress") {
    val buffer = ByteArray(MAX_DATAGRAM_SIZE)
    while (!socket.isClosed) {
      // A fresh packet each round resets the length to the full buffer, while a reused one would
      // keep the previous datagram's smaller length.
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: IOException) {
        // A receive failure after close is how the loop normally ends, so only failures on an open
        // socket are logged.
        if (!socket.isClosed) {
          logger.warn("Receiving on $localAddress failed: ${e.message}", e)
        }
        continue
      }
      val handlers = handlersByAddress[packet.socketAddress]
      if (handlers.isNullOrEmpty()) {
        logger.debug("No handler for a packet of ${packet.length} bytes from ${packet.socketAddress} on $localAddress")
        continue
      }
      // The copy is needed because the next receive overwrites the shared buffer.
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      for (handler in handlers) {
        try {
          handler(bytes)
        }
        catch (t: Throwable) {
          logger.error("Handling a packet from ${packet.socketAddress} on $localAddress failed: ${t.message}", t)
        }
      }
    }
  }

  init {
    lifetime.onTermination {
      socket.close()
      reader.join()
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val handlers = handlersByAddress.computeIfAbsent(address) { CopyOnWriteArrayList() }
    // The handler's registration follows the lifetime, but the per-address list stays in the map
    // even when it becomes empty.
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
  }
}
