/*
 * Tests StunConnector's one-off address lookup and its long-running binding upkeep. Lookups go to
 * a Coturn started once for the class; the upkeep test plays the server itself with a plain
 * DatagramSocket, decoding requests and encoding responses with ice4j. Each test's wrapped socket
 * and upkeep lifetime are nested in a lifetime ended after the test.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.Coturn
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StunConnectorTest {
  private val loopback = InetAddress.getLoopbackAddress()
  private val lifetime = LifetimeDefinition()
  /**
   * A loopback socket wrapped for the test's lifetime; on loopback its local address is what the
   * server should report back.
   */
  private val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))

  private fun stun(port: Int) = StunTurnUrl(StunTurnUrl.Protocol.STUN, coturn.host, port)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `coturn reports the socket's address`() = runBlocking {
    // ICE4J_WARM_UP serves as the time limit, long enough for ice4j's first encoding.
    assertEquals(socket.localAddress, StunConnector.getStunnedAddress(lifetime, listOf(stun(coturn.port)), socket, ICE4J_WARM_UP))
  }

  @Test
  fun `a silent server times out`() = runBlocking {
    // Nothing listens on a free port, so the lookup returns null after 300 ms rather than
    // throwing.
    assertNull(StunConnector.getStunnedAddress(lifetime, listOf(stun(Coturn.freeUdpPort())), socket, Duration.ofMillis(300)))
  }

  @Test
  fun `pings every delay, skips an undecodable packet and stops with its lifetime`() {
    DatagramSocket(0, loopback).use { server ->
      server.soTimeout = ICE4J_WARM_UP.toMillis().toInt()
      // A nested lifetime, so the upkeep can be ended without ending the socket.
      val connection = lifetime.createNested()
      val mapped = StunConnector.maintainStunServerConnection(connection, socket, stun(server.localPort), Duration.ofMillis(50))
      val packet = DatagramPacket(ByteArray(1500), 1500)
      server.receive(packet)
      val request = Message.decode(packet.data, 0, packet.length) as Request
      // A three-byte packet that is no STUN message, sent before the real response; the connector
      // must skip it.
      server.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, packet.socketAddress))
      val reported = TransportAddress(loopback, server.localPort, Transport.UDP)
      // The response carries the request's transaction id so the connector can match it.
      val response = MessageFactory.createBindingResponse(request, reported).apply { transactionID = request.transactionID }
      val bytes = response.encode(null)
      server.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
      // The mapped future completes with the reported address.
      assertEquals(reported, mapped.get(2, TimeUnit.SECONDS))

      val start = System.nanoTime()
      var pings = 0
      // With a 50 ms delay about ten pings fit in 500 ms; 3..25 leaves room for scheduling.
      while (System.nanoTime() - start < 500_000_000) {
        server.receive(packet)
        pings++
      }
      assertTrue(pings in 3..25, "$pings pings in 500 ms")

      connection.terminate()
      // Ending the lifetime must already have stopped the upkeep thread, named after the socket's
      // address.
      assertTrue(Thread.getAllStackTraces().keys.none { it.name == "STUN connection maintainer for ${socket.localAddress}" })
      server.soTimeout = 300
      // Up to two pings already in flight may still arrive, but one of three 300 ms receives must
      // time out.
      assertThrows<SocketTimeoutException> { repeat(3) { server.receive(packet) } }
    }
  }

  companion object {
    /** ice4j loads its configuration on the first encoding, which takes seconds on a busy machine */
    private val ICE4J_WARM_UP = Duration.ofSeconds(20)
    /**
     * Shared by all tests: started before the first and closed after the last.
     */
    private lateinit var coturn: Coturn

    @BeforeAll
    @JvmStatic
    fun startServer() {
      coturn = Coturn()
    }

    @AfterAll
    @JvmStatic
    fun stopServer() = coturn.close()
  }
}
