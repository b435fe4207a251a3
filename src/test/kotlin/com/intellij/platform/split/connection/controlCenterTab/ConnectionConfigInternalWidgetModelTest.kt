/*
 * Tests ConnectionConfigInternalWidgetModel against a real loopback TCP session stored in a
 * ClientConnectionCache under the current client "me". Field initializers bind the server,
 * connect, accept and take the transport's delay emulator, and init then registers the widget
 * service, the current client and the cache entry, so every model sees a connected transport. Each
 * model is an anonymous subclass whose ping properties, wire storage and component state belong to
 * the test, letting tests set pings and read back stored values. tearDown ends the lifetime,
 * closes both socket ends and restores the two ConnectionHub settings saved at construction, since
 * the model writes them.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.cache.ClientConnectionCache
import com.intellij.platform.split.connection.cache.WireEntry
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.config.transport.timing.TransportTimingSettings
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.core.wire.ConnectionInfo
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.socket.ConnectionFactory
import com.intellij.platform.split.connection.transport.buffering.frames.IgnorableFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionConfigInternalWidgetModelTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
  private val widgetService = ConnectionConfigurationWidgetService()
  /**
   * The keep-alive loop stays off, so nothing drops the entry during a test.
   */
  private val cache = ClientConnectionCache(lifetime, keepAlive = false)
  private val uiPings = Property(0)
  private val directPings = Property(0)
  /**
   * Read before any model is built and written back in tearDown.
   */
  private val savedIdleTimeout = ConnectionHub.idleTimeoutSetting.get()
  private val savedTerminationDelay = ConnectionHub.terminationTimeout().get()
  /**
   * Connects before accept; the server's backlog holds the connection until the peer field accepts
   * it.
   */
  private val session: ClientSession =
    runBlocking { ConnectionFactory(server.localSocketAddress as InetSocketAddress).createTransport(lifetime)!! }
  private val peer = server.accept().apply { soTimeout = 5000 }
  /**
   * The transport's delay emulator; its delay is where the direct ping setting shows up.
   */
  private val emulator = session.protocol().delays()!!.emulator()

  /**
   * The service and current client must be in place before a model is built, since the model looks
   * up the entry for the current client; the last test switches the client to show the other case.
   */
  init {
    ApplicationManager.getApplication().registerServiceInstance(ConnectionConfigurationWidgetService::class.java, widgetService)
    ClientSessionsUtil.setCurrentClient(ClientId("me"))
    cache.put(ClientId("me"), WireEntry(ConnectionInfo(ClientId("me"), session)))
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    peer.close()
    server.close()
    ConnectionHub.idleTimeoutSetting.set(savedIdleTimeout)
    ConnectionHub.terminationTimeout().set(savedTerminationDelay)
  }

  /**
   * State defaults to a fresh one but can be passed in to check what the model reads from it and
   * writes back.
   */
  private fun model(state: ConnectionConfigurationWidgetState = ConnectionConfigurationWidgetState()) =
    object : ConnectionConfigInternalWidgetModel(lifetime, object : Project {}) {
      override fun getUiPings(project: Project) = uiPings
      override fun getDirectPings(project: Project) = directPings
      override fun getWireStorage() = cache
      override val componentState get() = state
    }

  @Test
  fun `saved settings are applied and changes are stored`() {
    widgetService.isEnabled = true
    // Saved values the model must apply when constructed.
    val state = ConnectionConfigurationWidgetState().apply {
      delayPingDirect.value = 300
      connectionIdleTimeout.value = 2
      connectionIdleTimeout.unit = DurationUnit.SECONDS
      transportLifetimeTerminationDelay.value = 700
    }
    val model = model(state)
    assertEquals("300", model.delayPingDirectProperty.value.value)
    // The saved direct delay of 300 shows up as 150 ms on the emulator, half the value.
    assertEquals(150.milliseconds, emulator.delay)
    // Idle timeout 2 in SECONDS becomes 2 s; the termination delay of 700 in its default unit
    // becomes 700 ms.
    assertEquals(2.seconds, TransportTimingSettings.connectionIdleTimeout())
    assertEquals(700.milliseconds, TransportTimingSettings.transportLifetimeTerminationDelay())
    // The state text follows the wire connection and may arrive after construction, hence polling.
    waitUntil { model.wireConnectionStateProperty.value == "CONNECTED" }

    // A unit change is written into the component state at once.
    model.delayPingUiProperty.unit.set(DurationUnit.SECONDS)
    assertEquals(DurationUnit.SECONDS, state.delayPingUi.unit)
    (model.connectionConfigProperties[0] as ConnectionConfigDurationProperty).value.set("4")
    // The first connection property is the idle timeout: '4' with its SECONDS unit gives 4 in the
    // state and 4 s in the timing settings.
    assertEquals(4, state.connectionIdleTimeout.value)
    assertEquals(4.seconds, TransportTimingSettings.connectionIdleTimeout())
  }

  @Test
  fun `ping delays hold back the wire's frames and the UI thread`() {
    widgetService.isEnabled = true
    val model = model()
    // 1000 on the direct delay becomes 500 ms on the emulator, by the halving seen in the first
    // test, which is the lower bound checked next.
    model.delayPingDirectProperty.value.set("1000")
    val heldFrame = frameTravelTime()
    assertTrue(heldFrame >= 500.milliseconds)
    model.delayPingDirectProperty.value.set("0")
    // With 0 the same trip only has to be faster than the held one, not instant.
    assertTrue(frameTravelTime() < heldFrame)

    // 400 must make the three timed EDT hops take at least 400 ms together.
    model.delayPingUiProperty.value.set("400")
    val heldUi = uiHops()
    assertTrue(heldUi >= 400.milliseconds)
    model.delayPingUiProperty.value.set("0")
    assertTrue(uiHops() < heldUi)

    // The stats updater writes the cache's toString into the speed property, checked by polling.
    model.startWireStatsUpdater(lifetime)
    waitUntil { model.transportSpeedStateProperty.value == cache.toString() }
  }

  @Test
  fun `presentation, reset and the enabled toggle`() {
    val state = ConnectionConfigurationWidgetState()
    val model = model(state)
    // Pings render right-aligned with a unit: 250 becomes ' 250 ms' and 1500 becomes '  1.5 s'.
    uiPings.set(250)
    directPings.set(1500)
    assertEquals(" 250 ms", model.pingUiProperty.value)
    assertEquals("  1.5 s", model.pingsDirectProperty.value)

    // Enabled first, so the changes below reach the emulator and reset has something to undo.
    widgetService.isEnabled = true
    model.delayPingDirectProperty.value.set("500")
    val idleTimeout = model.connectionConfigProperties[0] as ConnectionConfigDurationProperty
    idleTimeout.unit.set(DurationUnit.SECONDS)
    assertFalse(idleTimeout.isDefault())
    // Reset returns every property to its default, writes defaults back to the state
    // (MILLISECONDS, 0) and clears the emulator delay.
    model.resetConfiguration()
    assertTrue((model.connectionConfigProperties + model.delayPingDirectProperty + model.delayPingUiProperty).all { it.isDefault() })
    assertEquals(DurationUnit.MILLISECONDS, state.connectionIdleTimeout.unit)
    assertEquals(0, state.delayPingDirect.value)
    assertEquals(Duration.ZERO, emulator.delay)

    // Once subscribed, messages on the widget topic drive enabledProperty and the service's flag.
    model.subscribeOnProxyState(lifetime)
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC)
    publisher.onStateChanged(true)
    assertTrue(model.enabledProperty.value)
    publisher.onStateChanged(false)
    assertFalse(model.enabledProperty.value)
    assertFalse(widgetService.isEnabled)
    // While disabled, a direct delay change leaves the emulator at zero.
    model.delayPingDirectProperty.value.set("400")
    assertEquals(Duration.ZERO, emulator.delay)
  }

  @Test
  fun `without an entry for the current client the model logs an error and builds`() {
    val errors = mutableListOf<String>()
    // The model logs through its companion's logger, so the handler is attached under that name.
    val log = Logger.getLogger(ConnectionConfigInternalWidgetModel::class.java.name + "\$Companion")
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.level == Level.SEVERE) errors += record.message
      }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    // No entry exists for 'nobody', so building the model must log exactly one SEVERE record and
    // still show INITIAL.
    ClientSessionsUtil.setCurrentClient(ClientId("nobody"))
    try {
      assertEquals("INITIAL", model().wireConnectionStateProperty.value)
    }
    finally {
      log.removeHandler(handler)
    }
    assertEquals(1, errors.size)
  }

  /**
   * Sends one frame and reads it off the peer: an int length, then that many bytes are skipped, so
   * the time includes any delay the emulator adds.
   */
  private fun frameTravelTime(): Duration {
    val sentAt = TimeSource.Monotonic.markNow()
    session.protocol().send(IgnorableFrame())
    DataInputStream(peer.getInputStream()).run { skipNBytes(readInt().toLong()) }
    return sentAt.elapsedNow()
  }

  // the first hop lets the UI thread take the delay in
  private fun uiHops(): Duration = runBlocking(Dispatchers.Default) {
    // Runs off the EDT so each withContext is a real switch onto it; only the three later hops are
    // timed.
    withContext(Dispatchers.EDT) {}
    measureTime { repeat(3) { withContext(Dispatchers.EDT) {} } }
  }

  /**
   * Polls every 5 ms and throws IllegalStateException through check after 5 s.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(5)
    }
  }
}
