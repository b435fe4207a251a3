/*
 * Exercises TurnClient against a TURN server that the companion starts once per class with short
 * allocation, channel and nonce lifetimes, so refreshes and nonce renewal happen within a few
 * seconds of a test. Each test builds its clients through client(). Each client gets its own
 * loopback UDP socket wrapped for TURN, and all of them share the test's single lifetime. tearDown
 * terminates that lifetime and closes the peer socket. The peer socket serves only as the address
 * that permissions and channels point at. Timing-dependent checks poll through awaitTrue instead
 * of sleeping for a fixed time.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.Coturn
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TurnClientTest {
  private val loopback = InetAddress.getLoopbackAddress()
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the system pick a free port; peerAddress repeats that port as the UDP
   * TransportAddress that ice4j-based calls expect.
   */
  private val peer = DatagramSocket(0, loopback)
  private val peerAddress = TransportAddress(loopback, peer.localPort, Transport.UDP)

  /**
   * Each call opens a new loopback socket, so clients in one test hold separate allocations.
   * refreshDelay sets the keep-alive period, and password lets a test force the server to refuse
   * authentication.
   */
  private fun client(refreshDelay: Duration, password: String = Coturn.PASSWORD) = TurnClient(
    lifetime, TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, loopback)),
    StunTurnUrl(StunTurnUrl.Protocol.TURN, coturn.host, coturn.port), Coturn.USER, password, refreshDelay, CHANNEL_LIFETIME,
  )

  /**
   * Polls every 20 ms and throws a timeout exception after 5 s, so a refresh that never happens
   * fails the test instead of hanging it.
   */
  private suspend fun awaitTrue(condition: () -> Boolean) = withTimeout(5.seconds) {
    while (!condition()) delay(20)
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    peer.close()
  }

  @Test
  fun `allocation, permission and channel are kept alive`() = runBlocking {
    // Refreshing every 100 ms, far under the 2 s channel lifetime, both expiries should move
    // forward well within awaitTrue's 5 s limit.
    val client = client(100.milliseconds)
    val allocation = client.allocate()
    assertTrue(allocation.relayedAddress.port > 0 && allocation.lifetime.isAlive)

    client.createPermission(peerAddress)
    // Permissions are kept per IP address without a port, so the loopback address alone stands for
    // peerAddress.
    assertEquals(setOf(loopback), client.permissions)
    client.channelBind(CHANNEL, peerAddress)
    val channel = client.socket.peersByChannel.getValue(CHANNEL)
    assertEquals(ChannelState.ACTIVE, channel.state.get())
    assertEquals(peerAddress, channel.peerAddress)
    assertFalse(channel.isRefreshRequired)

    // Snapshots taken here and compared below: a later expiry proves the keep-alive actually
    // refreshed both allocation and channel, not merely that they are still valid.
    val allocationExpiry = allocation.expiresAtMillis
    val channelExpiry = channel.expiresAtMillis
    awaitTrue { allocation.expiresAtMillis > allocationExpiry && channel.expiresAtMillis > channelExpiry }
    assertTrue(client.isKeepAliveThreadRunning.get())

    // Terminating here, ahead of tearDown, checks that the keep-alive thread is already stopped
    // when terminate returns, since the next assert does not wait.
    lifetime.terminate()
    assertFalse(client.isKeepAliveThreadRunning.get())
  }

  @Test
  fun `stale nonce is renewed, refusals end in TurnError and the keep-alive survives them`(): Unit = runBlocking {
    // The 250 ms keep-alive of this client runs through the whole test, including the 2.1 s pause
    // below, while its table holds a channel the server refuses.
    val survivor = client(250.milliseconds)
    val survivorAllocation = survivor.allocate()
    val expiry = survivorAllocation.expiresAtMillis
    // 0x3000 lies below the TURN channel number range, which starts at 0x4000, so the server
    // refuses any bind or refresh for it; it is put into the table by hand without being bound.
    val badChannel = ChannelInfo(0x3000.toChar(), peerAddress, CHANNEL_LIFETIME)
    survivor.socket.peersByChannel[badChannel.channelNumber] = badChannel

    val client = client(1.minutes)
    client.allocate()
    // The refusal has to surface as TurnError; the same client is used again below, so it must
    // stay usable after the error.
    assertThrows<TurnError> { client.channelBind(badChannel.channelNumber, peerAddress) }
    delay(2100) // the server's nonce lives 1 s
    // By now the client's stored nonce is stale, so this bind succeeds only if the client takes
    // the renewed nonce from the server's reply and retries.
    client.channelBind(CHANNEL, peerAddress)
    assertEquals(ChannelState.ACTIVE, client.socket.peersByChannel.getValue(CHANNEL).state.get())

    // Despite the refused channel in its table, the survivor's allocation keeps being refreshed,
    // its keep-alive thread still runs, and the bad channel stays in BINDING.
    awaitTrue { survivorAllocation.expiresAtMillis > expiry }
    assertTrue(survivor.isKeepAliveThreadRunning.get())
    assertEquals(ChannelState.BINDING, badChannel.state.get())

    // A wrong password is refused by the server during allocate and surfaces as TurnError.
    assertThrows<TurnError> { client(1.minutes, "wrong").allocate() }
  }

  companion object {
    /**
     * The first channel number in the TURN range.
     */
    private val CHANNEL = 0x4000.toChar()
    /**
     * Matches the --channel-lifetime=2 passed to the server.
     */
    private val CHANNEL_LIFETIME = 2.seconds
    private lateinit var coturn: Coturn

    @BeforeAll
    @JvmStatic
    fun startServer() {
      // These short server-side lifetimes let the tests see refreshes and stale-nonce replies
      // without long waits.
      coturn = Coturn("--max-allocate-lifetime=4", "--channel-lifetime=2", "--stale-nonce=1")
    }

    @AfterAll
    @JvmStatic
    fun stopServer() = coturn.close()
  }
}
