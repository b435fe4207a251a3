/*
 * Backs a connection settings tab with reactive properties: ping readouts, two adjustable ping
 * delays, three transport timing durations, an enabled flag and wire status strings. On
 * construction the stored component state is copied into the duration properties, and later edits
 * are written back to that state. Each accepted edit is pushed to its target: transport timing
 * settings, the wire delay emulator or the UI delay processor. The enabled flag is mirrored into a
 * widget service that gates every delay application. A companion table unpacks and caches the
 * message and format strings used by the logs, property setup and ping display.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.transport.timing.TransportTimingSettings
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.wire.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.threading.coroutines.coroutineScope
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Models a Control Center tab where essential connection settings can be adjusted.
 * Some of these settings are storaged and globally applies in the ide.
 * This model handles updating is also responsible for storing state of these settings.
 */
@ApiStatus.Internal
internal abstract class ConnectionConfigInternalWidgetModel(
  lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Called from this class's own property initializers, during construction, so an implementation
   * must not rely on state its subclass sets up later.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  /**
   * Also called during construction, by the initializer of pingsDirectProperty below.
   */
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  /**
   * Called while wireConnectionStateProperty is built and again on every delay change and stats
   * tick, so implementations should return the same storage each time.
   */
  abstract fun getWireStorage(): WireStorage

  /**
   * Kept so members declared below, and subclasses, can bind subscriptions to the same lifetime
   * the model was built with.
   */
  protected val lifetime: Lifetime = lifetime
  /**
   * Starts from the service's current flag; the advise in init writes every later change back to
   * that service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  /**
   * Text form of the direct ping value, kept in step for the whole lifetime and formatted by
   * delayPresentation.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  /**
   * Holds the direct delay after toTransportDelay conversion; the advise in init and the reconnect
   * handler below both read it to program the emulator.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Created with milliseconds as its default unit; the callback runs on each edit of the property.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     decodeString(-49151250 - 22664, 49151250 + 14208, 112562552055552L.toInt()),
                                                     defaultUnit = DurationUnit.MILLISECONDS) {
    // An entry that cannot be turned into a Duration returns from the lambda, so that edit is
    // ignored and no delay changes.
    onDirectPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
  /**
   * Same shape as the direct delay property, but accepted values go to the UI delay processor
   * rather than the wire.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     decodeString(-49151250 - 22665, -49151250 - 13912, 112562552055552L.toInt()),
                                                     defaultUnit = DurationUnit.MILLISECONDS) {
    onUiPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
  /**
   * Grouped with connectionConfigProperties by _allConfigProperties so resetConfiguration covers
   * both delays.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)
  /**
   * Stays empty until startWireStatsUpdater begins filling it.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * Starts from the INITIAL state text and is only updated if the current session has a storage
   * entry.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(WireConnectionState.INITIAL.toString()).apply {
    val wireStorage = getWireStorage()
    // Looks up the storage entry by the client id of the current application session.
    val currentEntry = wireStorage.getEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    // With no entry, an error is logged and neither the state subscription nor the reconnect
    // handlers are installed.
    if (currentEntry == null) {
      logger.error(decodeString(-49151250 - 22666, 49151250 + 17065, 112562552055552L.toInt()))
    }
    else {
      // State changes are delivered on the EDT dispatcher, so the property is written on the UI
      // thread.
      currentEntry.connection().protocol().state().adviseSuspend(lifetime, Dispatchers.EDT) { state ->
        set(state.toString())
      }
      // Re-applies the one-side direct ping delay whenever a wire (re)connects
      for (entry in wireStorage.getEntries()) {
        // One subscription is added per entry present now; entries added to storage later get
        // none.
        entry.connection().protocol().connected.advise(lifetime) { connected ->
          if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
            // The safe calls make this a no-op when a connection has no delays or no emulator.
            entry.connection().protocol().delays()?.emulator()?.setDelay(delayPingDirectOneSideProperty.value)
          }
        }
      }
    }
  }

  // Control Center configuration properties (associated with transport's properties)
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    // Only edits that convert to a Duration reach TransportTimingSettings; the initial value is
    // read from it.
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     TransportTimingSettings.connectionIdleTimeout()) {
    TransportTimingSettings.setConnectionIdleTimeout(
      it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
  }

  /**
   * Same pattern as the idle timeout, bound to the pings interval setting.
   */
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     TransportTimingSettings.pingsInterval()) {
      TransportTimingSettings.setPingsInterval(it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
  }

  /**
   * Same pattern, bound to the transport lifetime termination delay setting.
   */
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     TransportTimingSettings.transportLifetimeTerminationDelay()) {
      TransportTimingSettings.setTransportLifetimeTerminationDelay(
        it.toKotlinDurationOrNull() ?: return@createDurationProperty)
    }
  }

  /**
   * Reading the three lazy properties here forces their creation during construction, before init
   * runs.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> =
    arrayOf(connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty)
  /**
   * Its coroutines run in the model lifetime's scope, so they stop when that lifetime ends.
   */
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)
  /**
   * Read by the init block, so an implementation must be usable while the base class is still
   * being constructed.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Runs after every property initializer above it, so the lazy properties and the delay processor
   * already exist when the state is applied.
   */
  init {
    // Stored values are loaded before the change subscriptions are attached, so the state
    // listeners start from the loaded values.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    // Starts the processor's loop, which consumes delays passed in later through
    // onUiPingDelayChanged.
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    enabledProperty.adviseNotNull(lifetime) { enabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = enabled
    }
    // Fires on each change of the one-side direct delay and applies it to the current session's
    // connection only.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val delays = getWireStorage().getDelays(ClientSessionsUtil.getCurrentSession(application).clientId)
      // With no delays for the current session, the change is only logged; the value stays stored
      // and the reconnect handler can apply it later.
      if (delays == null) {
        logger.info(decodeString(-1107410430 - 23445, 1107410430 + (-16037).toChar().code, 25023586921241L.toInt()))
      }
      else if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        // Applied only while the service reports the widget enabled.
        delays.emulator().setDelay(delay)
      }
    }
  }

  /**
   * Keeps [enabledProperty] in sync with the state changes published on the application message bus.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    // The subscription lasts for the given lifetime, which can differ from the model's own.
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC,
                                                             object : ConnectionConfigurationWidgetInternalListener {
                                                               // Built once when the listener object is created, by
                                                               // unpacking with a fixed key and per-position mix.
                                                               private val stateChangedMessage = unpack("", 66) {
                                                                 when (it) {
                                                                   0 -> 30; 1 -> 72; 2 -> 2; 3 -> 116; 4 -> 67; 5 -> 45
                                                                   else -> 100
                                                                 }
                                                               }

                                                               override fun onStateChanged(state: Boolean) {
                                                                 if (logger.isTraceEnabled) {
                                                                   // The guard skips building the concatenated message
                                                                   // when trace logging is off.
                                                                   logger.trace(stateChangedMessage + state)
                                                                 }
                                                                 // Setting the property also pushes the value to the
                                                                 // widget service through the advise installed in
                                                                 // init.
                                                                 enabledProperty.set(state)
                                                               }
                                                             })
  }

  /**
   * Runs in the background until the lifetime's coroutine becomes inactive.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        // The storage text is produced and assigned inside a UI child coroutine, so the property
        // is only written on the UI side.
        launchChildOnUi { transportSpeedStateProperty.set(getWireStorage().toString()) }
        // Refreshes roughly twice per second; the pause suspends rather than blocking a thread.
        delay(500)
      }
    }
  }

  /**
   * Resets every configuration property that differs from its default value.
   */
  open fun resetConfiguration() {
    // Walks both ping delays plus whatever connectionConfigProperties returns, including subclass
    // overrides.
    for (property in _allConfigProperties) {
      if (!property.isDefault()) {
        property.reset()
      }
    }
  }

  /**
   * Open so subclasses can expose a different set; it also changes what resetConfiguration covers.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties

  /**
   * Recomputed on each read, concatenating the two ping delay properties first.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Each edit of these five properties is copied into the matching componentState field.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime,
                                                                          componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Copies the value as text and the unit from each state field into the matching property.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Only stores the converted value; the advise in init and the reconnect handlers decide whether
   * it reaches the emulator.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  /**
   * The processor started in init consumes the new delay.
   */
  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Chooses between two layouts with different unpacked formats and suffixes.
   */
  private fun delayPresentation(valueMs: Int): String {
    val seed = 139490083087424L.toInt()
    // At 1000 ms or more the value is shown in seconds: 1500 passes 1.5 to the format, and the
    // result is padded to 5 characters. Below that, 42 becomes "  42" padded to 4 characters, and
    // a suffix is appended.
    return if (valueMs >= 1000) {
      "${decodeString(1864732890 + 6222, -1864732890 - 21854, seed).format(valueMs / 1000.0).padStart(5)}${decodeString(1864732890 + 6228, 1864732890 + 21685, seed)}"
    }
    else {
      "${valueMs.toString().padStart(4)}${decodeString(1864732890 + 6223, -1864732890 - -2998, seed)}"
    }
  }

  /**
   * The stored number is converted to text because the property holds its value as a string.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  /**
   * Writes each property change back into the persisted state field.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    // Text that does not parse as a Long is stored as 0, so entering "abc" saves 0 with the chosen
    // unit.
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    /**
     * Each string occupies a fixed slot; filling more than these 26 slots would throw.
     */
    private val packedStrings = arrayOfNulls<String>(26)
    /**
     * Caches results per slot, so each string is decoded only once.
     */
    private val decodedStrings = arrayOfNulls<String>(26)

    init {
      // The packed data is a sequence of chunks, each prefixed by its length
      val mix: (Int) -> Int = {
        when (it) {
          // Indexed by position modulo 7 in unpack; any index outside the listed cases takes the
          // else value.
          0 -> 56; 1 -> 97; 2 -> 64; 3 -> 119; 4 -> 21; 5 -> 100
          else -> 48
        }
      }
      // Shared across all triples, so the second triple's chunks continue where the first triple's
      // chunks stopped.
      var index = 0
      // Each triple holds packed data, the length of its first chunk and an XOR key.
      for ((data, firstLength, key) in listOf(Triple("\u00ec\u00e8H9\u0015\u00c2\u0098\u00dd", 8, 55), Triple("\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u000daM\u0086\u0094\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0013\u00d47\u009b\u00ec\u009f\u008aR\u0013\u00f7\u00cf\u00ba\u00e8\u00ef\u00b9\u00a1\u0003^\u00f4\u0082\u000f\u0014+\u0083o\u009c\u00fa2\u001d\u00fb\u000e;\u00d0\u00ee\u009e\u00cd\u0024>9U\u00fb\u0088l\u00d0W\u00a3\u0095\u00e0\u000cg\u007d\u001a\u00f1\u00ae\u00b5\u00f2\u0002!\u00c3\u009b\u001c'EE\u001a\u00d3\u00d5\u00d6\u00db\u00d3\u0007\u00b0\u009b\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0003\u00fa(=\u0004i\u00f4\u00a8:\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0002_[\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b3\u0008\u0082\u0086&W\u007b\u00ac\u00f6\u00b38sg\u00fc0\u00bd\u0015vxv\u007bc\u00a8\u000c\u00cb1\u0017X\u0013\u00c6\u00d2t\u0003\u00de\u00ff\u00a3\u00ed%\u00040(\u00b0\u00b51(B\u00e9\u00e0\u0087\u00efRD.\u00e6H\u0084\u0018\u00b4,\u00d4\u00d8\u00db\u0013@\u001at\u0083", 13, 89))) {
        var chunkLength = firstLength
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk and
        // skips the length character before every later chunk.
        var position = -1
        while (true) {
          position++
          packedStrings[index++] = unpack(data.substring(position, position + chunkLength), key, mix)
          // Moves to the length character of the next chunk, or past the end of the data.
          position += chunkLength
          // With firstLength 8 and 8 data characters, position becomes 8 and the loop ends after
          // one chunk.
          if (position >= data.length) break
          // The character's code gives the next chunk length; that chunk starts one character
          // later.
          chunkLength = data[position].code
        }
      }
    }

    /**
     * Shared by all instances; errors, info and trace messages go here.
     */
    private val logger = Logger.getInstance(ConnectionConfigInternalWidgetModel.Companion::class.java)
    /**
     * Leaves the five units from MILLISECONDS to DAYS.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    /**
     * A symmetric XOR transform: applying it twice with the same key and mix returns the input.
     */
    private fun unpack(data: String, key: Int, mix: (Int) -> Int): String {
      val chars = data.toCharArray()
      for (i in chars.indices) {
        // Masks repeat every 7 characters, so index 7 is combined with the same mask as index 0.
        chars[i] = (chars[i].code xor (key xor mix(i % 7))).toChar()
      }
      // Interned so equal strings share one instance.
      return String(chars).intern()
    }

    // Resolves and caches an entry of the packed string table
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept; the result must fall in 0..25, or the array access throws.
      val slot = (id xor seed xor 0xffff8d63.toInt()) and 0xffff
      // A cache hit skips decoding entirely.
      decodedStrings[slot]?.let { return it }
      // Throws if the slot was never filled by the companion init.
      val chars = packedStrings[slot]!!.toCharArray()
      // A 256-entry substitution keyed on the low byte of the first packed character.
      val shift = when (chars[0].code and 0xff) {
        0 -> 52; 1 -> 171; 2 -> 11; 3 -> 90; 4 -> 25; 5 -> 223; 6 -> 129; 7 -> 124
        8 -> 91; 9 -> 167; 10 -> 21; 11 -> 22; 12 -> 217; 13 -> 0; 14 -> 27; 15 -> 215
        16 -> 233; 17 -> 93; 18 -> 228; 19 -> 96; 20 -> 58; 21 -> 66; 22 -> 46; 23 -> 100
        24 -> 55; 25 -> 220; 26 -> 218; 27 -> 7; 28 -> 249; 29 -> 68; 30 -> 12; 31 -> 10
        32 -> 234; 33 -> 84; 34 -> 235; 35 -> 187; 36 -> 31; 37 -> 128; 38 -> 189; 39 -> 252
        40 -> 250; 41 -> 194; 42 -> 209; 43 -> 151; 44 -> 165; 45 -> 160; 46 -> 81; 47 -> 154
        48 -> 104; 49 -> 246; 50 -> 174; 51 -> 75; 52 -> 63; 53 -> 247; 54 -> 51; 55 -> 200
        56 -> 236; 57 -> 243; 58 -> 9; 59 -> 172; 60 -> 123; 61 -> 162; 62 -> 177; 63 -> 240
        64 -> 114; 65 -> 185; 66 -> 207; 67 -> 50; 68 -> 121; 69 -> 178; 70 -> 92; 71 -> 203
        72 -> 89; 73 -> 49; 74 -> 76; 75 -> 38; 76 -> 155; 77 -> 43; 78 -> 130; 79 -> 78
        80 -> 142; 81 -> 67; 82 -> 37; 83 -> 2; 84 -> 54; 85 -> 36; 86 -> 204; 87 -> 210
        88 -> 125; 89 -> 13; 90 -> 61; 91 -> 73; 92 -> 251; 93 -> 26; 94 -> 64; 95 -> 170
        96 -> 181; 97 -> 169; 98 -> 99; 99 -> 242; 100 -> 237; 101 -> 139; 102 -> 143; 103 -> 138
        104 -> 193; 105 -> 32; 106 -> 111; 107 -> 85; 108 -> 192; 109 -> 102; 110 -> 112; 111 -> 23
        112 -> 14; 113 -> 214; 114 -> 226; 115 -> 145; 116 -> 186; 117 -> 113; 118 -> 118; 119 -> 127
        120 -> 57; 121 -> 208; 122 -> 109; 123 -> 166; 124 -> 239; 125 -> 45; 126 -> 188; 127 -> 79
        128 -> 199; 129 -> 88; 130 -> 136; 131 -> 224; 132 -> 101; 133 -> 195; 134 -> 34; 135 -> 198
        136 -> 163; 137 -> 176; 138 -> 103; 139 -> 133; 140 -> 201; 141 -> 164; 142 -> 222; 143 -> 244
        144 -> 153; 145 -> 119; 146 -> 168; 147 -> 148; 148 -> 197; 149 -> 47; 150 -> 227; 151 -> 183
        152 -> 35; 153 -> 254; 154 -> 248; 155 -> 225; 156 -> 1; 157 -> 8; 158 -> 87; 159 -> 39
        160 -> 126; 161 -> 212; 162 -> 253; 163 -> 147; 164 -> 255; 165 -> 105; 166 -> 59; 167 -> 216
        168 -> 144; 169 -> 40; 170 -> 132; 171 -> 82; 172 -> 159; 173 -> 175; 174 -> 71; 175 -> 65
        176 -> 70; 177 -> 42; 178 -> 140; 179 -> 28; 180 -> 18; 181 -> 173; 182 -> 116; 183 -> 205
        184 -> 83; 185 -> 29; 186 -> 80; 187 -> 117; 188 -> 152; 189 -> 115; 190 -> 62; 191 -> 135
        192 -> 48; 193 -> 156; 194 -> 6; 195 -> 3; 196 -> 219; 197 -> 131; 198 -> 231; 199 -> 245
        200 -> 184; 201 -> 17; 202 -> 196; 203 -> 157; 204 -> 179; 205 -> 107; 206 -> 190; 207 -> 238
        208 -> 202; 209 -> 122; 210 -> 180; 211 -> 106; 212 -> 44; 213 -> 141; 214 -> 77; 215 -> 98
        216 -> 150; 217 -> 20; 218 -> 146; 219 -> 137; 220 -> 86; 221 -> 56; 222 -> 74; 223 -> 182
        224 -> 206; 225 -> 232; 226 -> 241; 227 -> 53; 228 -> 33; 229 -> 211; 230 -> 94; 231 -> 221
        232 -> 213; 233 -> 158; 234 -> 4; 235 -> 5; 236 -> 108; 237 -> 191; 238 -> 41; 239 -> 30
        240 -> 110; 241 -> 149; 242 -> 134; 243 -> 24; 244 -> 229; 245 -> 95; 246 -> 16; 247 -> 230
        248 -> 69; 249 -> 161; 250 -> 19; 251 -> 120; 252 -> 60; 253 -> 15; 254 -> 97; else -> 72
      }
      // Bits 0 to 7 seed the mask for even positions, and bits 8 to 15 seed the mask for odd
      // positions.
      val mixed = key xor seed
      // The subtraction wraps into 0..255: a low byte of 10 with shift 25 gives -15, which becomes
      // 241.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      // Takes the second byte and wraps it the same way as the even mask.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      // Even and odd positions each use their own running mask, so every decoded character depends
      // on the previous one of the same parity and decoding must go left to right.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // Rotates the 8-bit mask right by 3 (1 becomes 32), then mixes in the character just
          // decoded.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned, then stored in the cache before it is returned.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
