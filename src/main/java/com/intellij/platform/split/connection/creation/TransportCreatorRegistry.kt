/*
 * Starts every registered TransportCreator at once and returns the ClientSession that completes
 * their shared CompletableFuture within the creation timeout. createTransport copies the creator
 * list, takes an id from a counter shared by all registries, and launches one ReconnectJob per
 * creator on the ConnectionCoroutines background scope. All of these jobs share one future, one
 * nested LifetimeDefinition and one AtomicInteger that counts finished creators. The jobs call
 * back through the companion's internal helpers to bind a session's frame handler, wait for its
 * ready ack and report that a creator has finished. Once the finished count equals the creator
 * count, the future is failed, and that has no effect if a session already completed it.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.transport.buffering.frames.FrameCodec
import com.intellij.platform.split.connection.transport.buffering.frames.ReadyAck
import com.intellij.platform.split.connection.buffering.socket.errors.ConnectionException
import com.intellij.platform.split.connection.core.coroutines.ConnectionCoroutines
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TransportCreatorRegistry(private val lifetime: Lifetime) : ConnectionState {
  /**
   * A concurrent list lets creators be registered while createTransport reads it. Duplicates are
   * kept, so the same creator registered twice is launched twice.
   */
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  /**
   * Reads the companion's idCounter, so the value counts createTransport calls on every registry,
   * not only this one. Calls that throw because no creators are registered are not counted.
   */
  val creationAttempts: Int
    get() = idCounter.get()

  /**
   * Returns a copy, so callers can iterate it while registrations continue.
   */
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun register(creator: TransportCreator) {
    creators.add(creator)
  }

  /**
   * The parameter hides the field of the same name, so this iterates the argument and adds each
   * element through register.
   */
  override fun registerAll(creators: List<TransportCreator>) {
    creators.forEach { register(it) }
  }

  /**
   * Returns a new list, which is empty when no creator has that type.
   */
  override fun findByTransportType(transportType: TransportType): List<TransportCreator> {
    return creators.filter { it.type == transportType }
  }

  /**
   * The caller's lifetime here only triggers a debug log when it terminates. The attempts
   * themselves are tied to the nested lifetime built from the registry's constructor lifetime.
   */
  override suspend fun createTransport(lifetime: Lifetime): ClientSession {
    val key = 32838425052741L.toInt()
    logger.info(decrypt(894861774, -894866507, key) + creators.size)

    // The check runs before an id is taken, so an empty registry fails at once without using up a
    // connection id.
    if (creators.isEmpty()) {
      throw ConnectionException(decrypt(894861773, 894865195, key))
    }

    // Shared by all launched jobs, and its first completion is the only one that counts: after a
    // session completes it, the later completeExceptionally call does nothing.
    val creationResult = CompletableFuture<ClientSession>()
    // A single nested lifetime covers every attempt in this call, and completeCreator terminates
    // it whenever any creator reports that it has finished.
    val transportLifetime = this.lifetime.createNested()
    // getAndIncrement gives 0 to the first call in the process, then 1, and so on.
    val connectionId = idCounter.getAndIncrement()
    // This prefix starts every log line for this call and is also built into the failure message
    // that completeCreator sets.
    val creationLogPrefix = decrypt(894861772, -894879532, key) + connectionId

    lifetime.onTermination {
      logger.debug { creationLogPrefix + decrypt(851809635, 851815505, 91683815035643L.toInt()) }
    }

    // Counts creators that have reported finishing. completeCreator compares it with the creator
    // count to decide when every attempt has ended.
    val completedCount = AtomicInteger(0)

    // Iterates a copy, so a creator registered after this point is not launched for this call.
    creators.toList().forEach { transportCreator ->
      val prefix = decrypt(894861763, -894864470, key) + transportCreator.type.stringId +
                   decrypt(894861762, -894883541, key) + connectionId

      logger.debug { prefix + decrypt(894861761, 894875853, key) + transportCreator.name }

      // Jobs run in the service's own coroutine scope, not in the caller's, so they keep running
      // after this method returns or times out, until they end themselves or the lifetime passed
      // to them ends.
      ConnectionCoroutines.service().coroutineScope.launch(ConnectionCoroutines.backgroundContext()) {
        ReconnectJob(this@TransportCreatorRegistry, transportCreator, creationLogPrefix, transportLifetime, creationResult,
                     connectionId, prefix, completedCount).run()
      }
    }

    // The same timeout value is logged here and passed to withTimeoutOrNull.
    val timeout = ConnectionHub.creationTimeout.get()
    logger.info(creationLogPrefix + decrypt(894861760, -894866749, key) + timeout + decrypt(894861767, -894864574, key))

    // withTimeoutOrNull yields null when the timeout expires, and the elvis then throws
    // IllegalStateException through error with the timeout in the message.
    val transport = withTimeoutOrNull(timeout) {
      creationResult.awaitCompletion(creationLogPrefix)
    } ?: error(decrypt(894861766, -894863212, key) + timeout)

    logger.info(creationLogPrefix + decrypt(894861765, 894888014, key) + transport.name)
    return transport
  }

  /**
   * Creates a frame sink for the session's frameFormat through FrameCodec and passes it to the
   * session's frameHandler. Jobs reach it through the companion bindTransport.
   */
  private fun bindTransport(prefix: String, transport: ClientSession) {
    val key = 123856917600117L.toInt()
    logger.info(prefix + decrypt(1349259499, -1349275878, key) + transport.name)
    val frameSink = FrameCodec.create(transport.frameFormat)
    transport.frameHandler.handle(frameSink)
  }

  /**
   * Returns true only when a ReadyAck arrives within ackTimeout and its isReady() is true. A
   * timeout or any other frame type gives false, after a debug or a warn log.
   */
  private suspend fun awaitTransportReady(prefix: String, transport: ClientSession) : Boolean {
    val key = 113851382955153L.toInt()
    val timeout = ConnectionHub.ackTimeout.get()
    logger.info(prefix + decrypt(-389842162, -389871947, key) + transport.name + decrypt(-389842163, 389859217, key) + timeout)
    // Gives null when ackTimeout expires before awaitAck returns, which leads to the null branch
    // below.
    val frame = withTimeoutOrNull(timeout) {
      transport.awaitAck()
    }
    when (frame) {
      null -> {
        logger.debug { prefix + decrypt(-389842164, 389845330, key) + timeout }
      }
      is ReadyAck -> {
        return frame.isReady()
      }
      else -> {
        logger.warn(prefix + decrypt(-389842165, -389846583, key) + frame)
      }
    }
    return false
  }

  /**
   * Called once for each creator that finishes; the jobs reach it through onCreatorFinished. Every
   * call terminates the shared attempt lifetime, and only the call that brings the count up to the
   * creator count fails the future.
   */
  private fun completeCreator(
    completedCount: AtomicInteger,
    prefix: String,
    transportLifetime: LifetimeDefinition,
    creationResult: CompletableFuture<ClientSession>,
    transportCreator: TransportCreator,
    creationLogPrefix : String,
    connectionId: Int
  ) {
    val key = 86377975788418L.toInt()
    logger.debug { prefix + decrypt(-1888504805, -1888486223, key) + transportCreator.name }

    // incrementAndGet makes exactly one caller see the final count, even when jobs finish at the
    // same time. For example, with three creators, the third finish sees 3 and is the one that
    // fails the future.
    val completed = completedCount.incrementAndGet()
    transportLifetime.terminate(true)

    // Compares against the current size of the creator list, which is read when each call is made.
    if (completed == creators.size) {
      creationResult.completeExceptionally(
        ConnectionException(creationLogPrefix + decrypt(-1888504812, -1888492711, key) + creators.size +
                            decrypt(-1888504811, 1888490291, key) + connectionId +
                            decrypt(-1888504810, 1888491767, key))
      )
    }
  }


  companion object {
    @Suppress("SSBasedInspection")
    private val logger = logger<TransportCreatorRegistry>()

    /**
     * Lives in the companion, so every registry instance shares one id sequence.
     */
    private val idCounter = AtomicInteger(0)

    /**
     * Only reorders its arguments for the private completeCreator. The index argument becomes the
     * connectionId used in the failure message.
     */
    internal fun onCreatorFinished(
      counter: AtomicInteger,
      registry: TransportCreatorRegistry,
      future: CompletableFuture<ClientSession>,
      creationLogPrefix: String,
      index: Int,
      logPrefix: String,
      creator: TransportCreator,
      attemptLifetime: LifetimeDefinition,
    ) {
      registry.completeCreator(counter, logPrefix, attemptLifetime, future, creator, creationLogPrefix, index)
    }

    /**
     * Gives callers outside the class, such as ReconnectJob, access to the private bindTransport.
     */
    internal fun bindTransport(registry: TransportCreatorRegistry, prefix: String, transport: ClientSession) {
      registry.bindTransport(prefix, transport)
    }

    /**
     * Gives callers outside the class access to the private awaitTransportReady and returns its
     * result unchanged.
     */
    internal suspend fun awaitTransportReady(registry: TransportCreatorRegistry, prefix: String, transport: ClientSession): Boolean =
      registry.awaitTransportReady(prefix, transport)

    /**
     * Holds the entries unpacked by init, and decrypt indexes into it by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Filled one slot at a time by decrypt, so each entry is decoded at most once in the usual
     * case, on its first use.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table in two passes with different keys.
    init {
      // Twenty-seven slots. Together the two passes must produce no more entries than this, or
      // count runs past the end of the array.
      val table = arrayOfNulls<String>(27)
      var count = 0
      var data = "\u00f9\u00b9\u00ac\u008dg)v_1x\u009c\u00fd\u000b%\u001b[\u00f0\u00d1\u00ec\u00a2\u0007\u0001\u00f9\u0001\u00f9\u0001\u00f9\u0001\u00f9\u001fc\u009f\u0014\u00b1h/\u00a6\u0019\u000d\u00ff\u00ba\u0091<\u0096\u000a\u00b6\u00a4\u00bb\u00cf\u00bc\u00d6\u0092J2<L\u0007\u0094\u00b79\u00c1*i0\u00a0\u000e\u00ef\u00e0j\u0095?\u0098_\u000fU(#\u00c4\u0000\u00b9\u0084x\u00a3&2k\u000fP\u0081\u0088\u00cd\u00c3~\u007b\u00f7\u0013\u009a\u001d\u00f1\u00a5Yk\u00ba\u000a\u0014,\u00e7\u000c\u00b1\u00e8\u00d8P\u00c8\u00a63Rg\u001d\u008e\u00c1\u00af\u009b\u00c0\u0086\u00a5\u000a*\u00c6\u00cc\u0095\u00f0\u005cSX\u00c6!\u000e\u00d9\u0095O\u000fw\u008a\u00bb\u00d3\u0090h\u0098p\u008c\u00b1\u0013\u00ec|\u00a5\u00c0\u009f\u00ad\u00f5?p\u00f2\u0092\u00e19i\u00a5\u00ca\u00a0\u00ce\u00e1+:F\u007b\u0092\u00c8V\u000b\u0081\u0018\u0085\u00f1\u00ac\u00db\u0008\u00ec\u00174\u00b8~g(\u0004\u0017\u008bsp\u00c8c\u00f8\u00e5[\u00af\u00ca\u00d4\u00b4\u0015\u0088\u0003/\u0098d\u00da\u00b5\u0001D#6\u000dO\u00ec\u0080s]\u00bd\u0007\u009df\u00b2\u009b4\u0011\u00f8\u0081*\u00c5\u00af\u00ca\u00bd\u0022%\u00b2t:Gc)\u0018\u0003\u009b\u00d5\u00a5\u0014\u00aa\u00d3\u007d3\u0092\u0006\u00d07\u00de9X&\u00ad\u00a9T\u00bc\u00ce\u0084x\u00b1\u0001\u00f9&7\u00e2\u009d\u0003\u00c4\u008do\u0007\u00fbI%\u00d1\u00cf\u00cew\u00ab8\u00cb\u0015O\u00b4\u00f9A\u009a\u00deW\u00a4w\u0095\u00e2\u001f\u0011\u008a\u00cc\u001cJ/c\u001f/[\u00d91\u009c\u0022\u0081\u000fIT\u00db\u0096\u009eOD\u00ff!\u00a5\u00c8\u00c8\u007bk\u0001\u0093\u0008b\u001a\u005c\u00f5\u0093*\u000ay\u00f0\u00c4LX\u0095\u009b\u00d1\u00df\u00ea\u0016~~\u00ea\u009b\u0089\u00beOU\u001e\u00a8\u0014u\u00f8\u00b7\u00ef\u00dd\u0086I\u00ab\u0087AK1\u0017\u000a\u00dc\u0014rd\u00c8A^\u00a3\u00be\u00bd\u0003\u0006\u00e9QZ\u001d\u00fc>\u00ea/\u00d0\u00ab\u009e\u008f\u0083I\u00ed\u00d1@!\u0060Xny\u00a3\u00d1\u005c*\u0090Y\u00eb\u00be\u001d\u0003\u00a5uv\u0001\u00f9"
      var dataLength = data.length
      // Only the first chunk has a fixed length. Each later chunk is preceded by one character
      // that holds its length.
      var chunkLength = 21
      // Starts at -1 because every loop begins with position++, which makes the first chunk start
      // at 0.
      var position = -1
      var xorKey = 5
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The round key repeats every seven characters, and it is combined with the xorKey of
          // the current pass.
          val roundKey = when (index % 7) {
            0 -> 61
            1 -> 125
            2 -> 52
            3 -> 21
            4 -> 116
            5 -> 58
            else -> 20
          }
          chars[index] = (chars[index].code xor (xorKey xor roundKey)).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        // This moves position onto the length character of the next chunk. For example, after the
        // first chunk at 0..20, position becomes 21, data[21] gives the next length, and the next
        // loop's position++ skips past that character to 22.
        position += chunkLength
        // If data still holds characters, the loop reads the next chunk. Otherwise it either stops
        // or switches to the second string.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) {
          break
        }
        // Second pass: it resets position and chunk length and uses xorKey 118 instead of 5. The
        // secondPart flag makes the loop stop when this string runs out.
        data = "Jds\u00c3\u00a3y\u0088M\u00c1\u00a3\u00da\u0083:\u00da!I\u00a1\u000e\u00a9\u00c9\u0089\u0013T\u00b6\u00ec\u0010\u00fa\u00f2Q\u00e4lRG\u00ca\u009e\u0011L\u00d8\u0080\u0091\u00e5\u0015YJE\u0088\u00c3\u0010\u00df3t^\u00c7L?(\u0083\u0000\u00f9\u00dc9\u0024@&*\u00d88s\u0010\u00f3\u00024\u00f6\u00b1\u00ac9\u0011-(J*rY\u00f5[B\u00ff\u0011\u00f1\u009e\u0002#\u00c5|\u00f9\u00d0\u00c8\u001e\u00ae+0\u00ce\u0001\u00aa"
        dataLength = data.length
        chunkLength = 21
        position = -1
        xorKey = 118
        secondPart = true
      }
      encryptedStrings = table
      // Starts empty. Entries are filled only when decrypt first asks for them.
      decryptedStrings = arrayOfNulls(27)
    }

    // Decodes a table entry on first use and caches the result.
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // Combines id and key with a constant and keeps the low 16 bits. The result must fall in
      // 0..26, or the array read that follows throws.
      val slot = (id xor key xor 0xffff878e.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character selects the shift from this table. The shift
        // is read before the loop, and that loop also rewrites character 0.
        val shift = when (chars[0].code and 0xff) {
          0 -> 172
          1 -> 111
          2 -> 78
          3 -> 84
          4 -> 12
          5 -> 131
          6 -> 33
          7 -> 90
          8 -> 120
          9 -> 54
          10 -> 184
          11 -> 211
          12 -> 9
          13 -> 63
          14 -> 119
          15 -> 64
          16 -> 38
          17 -> 189
          18 -> 169
          19 -> 198
          20 -> 81
          21 -> 59
          22 -> 101
          23 -> 247
          24 -> 166
          25 -> 185
          26 -> 10
          27 -> 46
          28 -> 159
          29 -> 253
          30 -> 16
          31 -> 244
          32 -> 155
          33 -> 162
          34 -> 15
          35 -> 239
          36 -> 175
          37 -> 58
          38 -> 85
          39 -> 62
          40 -> 187
          41 -> 242
          42 -> 235
          43 -> 145
          44 -> 124
          45 -> 153
          46 -> 65
          47 -> 67
          48 -> 197
          49 -> 219
          50 -> 25
          51 -> 125
          52 -> 163
          53 -> 72
          54 -> 91
          55 -> 128
          56 -> 82
          57 -> 199
          58 -> 130
          59 -> 115
          60 -> 208
          61 -> 56
          62 -> 121
          63 -> 156
          64 -> 140
          65 -> 147
          66 -> 183
          67 -> 127
          68 -> 36
          69 -> 114
          70 -> 71
          71 -> 93
          72 -> 238
          73 -> 118
          74 -> 142
          75 -> 157
          76 -> 237
          77 -> 230
          78 -> 24
          79 -> 97
          80 -> 44
          81 -> 105
          82 -> 254
          83 -> 66
          84 -> 186
          85 -> 86
          86 -> 170
          87 -> 250
          88 -> 137
          89 -> 49
          90 -> 226
          91 -> 216
          92 -> 129
          93 -> 151
          94 -> 19
          95 -> 74
          96 -> 79
          97 -> 112
          98 -> 171
          99 -> 21
          100 -> 179
          101 -> 88
          102 -> 210
          103 -> 53
          104 -> 0
          105 -> 100
          106 -> 218
          107 -> 233
          108 -> 152
          109 -> 146
          110 -> 246
          111 -> 180
          112 -> 236
          113 -> 202
          114 -> 215
          115 -> 11
          116 -> 188
          117 -> 77
          118 -> 28
          119 -> 132
          120 -> 194
          121 -> 149
          122 -> 195
          123 -> 165
          124 -> 178
          125 -> 227
          126 -> 164
          127 -> 45
          128 -> 252
          129 -> 251
          130 -> 167
          131 -> 7
          132 -> 143
          133 -> 196
          134 -> 83
          135 -> 69
          136 -> 110
          137 -> 168
          138 -> 174
          139 -> 61
          140 -> 109
          141 -> 231
          142 -> 232
          143 -> 29
          144 -> 30
          145 -> 42
          146 -> 99
          147 -> 8
          148 -> 23
          149 -> 6
          150 -> 108
          151 -> 47
          152 -> 89
          153 -> 60
          154 -> 75
          155 -> 80
          156 -> 122
          157 -> 37
          158 -> 255
          159 -> 148
          160 -> 5
          161 -> 139
          162 -> 4
          163 -> 134
          164 -> 3
          165 -> 41
          166 -> 50
          167 -> 57
          168 -> 55
          169 -> 95
          170 -> 133
          171 -> 106
          172 -> 212
          173 -> 249
          174 -> 222
          175 -> 43
          176 -> 17
          177 -> 34
          178 -> 102
          179 -> 160
          180 -> 214
          181 -> 113
          182 -> 223
          183 -> 116
          184 -> 103
          185 -> 22
          186 -> 87
          187 -> 190
          188 -> 135
          189 -> 76
          190 -> 1
          191 -> 248
          192 -> 92
          193 -> 20
          194 -> 68
          195 -> 26
          196 -> 241
          197 -> 14
          198 -> 192
          199 -> 150
          200 -> 193
          201 -> 182
          202 -> 224
          203 -> 203
          204 -> 123
          205 -> 220
          206 -> 221
          207 -> 201
          208 -> 31
          209 -> 96
          210 -> 176
          211 -> 32
          212 -> 154
          213 -> 207
          214 -> 141
          215 -> 144
          216 -> 73
          217 -> 206
          218 -> 2
          219 -> 213
          220 -> 98
          221 -> 191
          222 -> 107
          223 -> 243
          224 -> 138
          225 -> 173
          226 -> 181
          227 -> 234
          228 -> 177
          229 -> 217
          230 -> 117
          231 -> 200
          232 -> 51
          233 -> 161
          234 -> 104
          235 -> 225
          236 -> 205
          237 -> 70
          238 -> 240
          239 -> 245
          240 -> 13
          241 -> 52
          242 -> 209
          243 -> 39
          244 -> 27
          245 -> 35
          246 -> 228
          247 -> 40
          248 -> 94
          249 -> 229
          250 -> 136
          251 -> 48
          252 -> 158
          253 -> 126
          254 -> 204
          else -> 18
        }
        // salt xor key gives two seeds: the low byte for even indexes and the next byte for odd
        // ones. The shift is taken from each.
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps into 0..255. For example, a low byte of 10 with a shift of 30 gives -20, and
        // adding 256 makes it 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own rolling key. After a character is decoded, its
        // key is rotated right by 3 within 8 bits and xored with that decoded character, so every
        // output character depends on all the earlier ones of the same parity. For example, a key
        // of 1 rotates to 32 before the xor.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // The decoded string is interned and cached, so later calls with the same slot skip the
        // decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      // Non-null here because the block above fills the slot whenever it is empty.
      return decryptedStrings[slot]!!
    }
  }
}
