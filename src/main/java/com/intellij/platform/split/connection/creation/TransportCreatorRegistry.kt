package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.buffering.protocol.frames.FrameCodec
import com.intellij.platform.split.connection.buffering.protocol.frames.FrameSink
import com.intellij.platform.split.connection.buffering.protocol.frames.ReadyAck
import com.intellij.platform.split.connection.buffering.socket.errors.ConnectionException
import com.intellij.platform.split.connection.core.coroutines.ConnectionCoroutines
import com.intellij.platform.split.connection.core.settings.ConnectionHub
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TransportCreatorRegistry(private val lifetime: Lifetime) : ConnectionState {
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  val creationAttempts: Int
    get() = idCounter.get()

  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun register(creator: TransportCreator) {
    creators.add(creator)
  }

  override fun registerAll(creators: List<TransportCreator>) {
    creators.forEach { register(it) }
  }

  override fun findByTransportType(transportType: TransportType): List<TransportCreator> {
    return creators.filter { it.type == transportType }
  }

  override suspend fun createTransport(lifetime: Lifetime): ClientSession {
    val key = 32838425052741L.toInt()
    logger.info(decrypt(894861774, -894866507, key) + creators.size)

    if (creators.isEmpty()) {
      throw ConnectionException(decrypt(894861773, 894865195, key))
    }

    val creationResult = CompletableFuture<ClientSession>()
    val transportLifetime = this.lifetime.createNested()
    val connectionId = idCounter.getAndIncrement()
    val creationLogPrefix = decrypt(894861772, -894879532, key) + connectionId

    lifetime.onTermination {
      logger.debug { creationLogPrefix + decrypt(851809635, 851815505, 91683815035643L.toInt()) }
    }

    val completedCount = AtomicInteger(0)

    creators.toList().forEach { transportCreator ->
      val prefix = decrypt(894861763, -894864470, key) + transportCreator.type.stringId +
                   decrypt(894861762, -894883541, key) + connectionId

      logger.debug { prefix + decrypt(894861761, 894875853, key) + transportCreator.name }

      ConnectionCoroutines.service().coroutineScope.launch(ConnectionCoroutines.backgroundContext()) {
        try {
          val transport = transportCreator.createTransport(transportLifetime, prefix)
          if (transport != null) {
            bindTransport(prefix, transport)
            val result = awaitTransportReady(prefix, transport)
            if (result) {
              creationResult.complete(transport)
            }
          }
          completeCreator(completedCount, prefix, transportLifetime, creationResult, transportCreator, creationLogPrefix, connectionId)
        }
        catch (e: Throwable) {
          completeCreator(completedCount, prefix, transportLifetime, creationResult, transportCreator, creationLogPrefix, connectionId)
          throw e
        }
      }
    }

    val timeout = ConnectionHub.creationTimeout.get()
    logger.info(creationLogPrefix + decrypt(894861760, -894866749, key) + timeout + decrypt(894861767, -894864574, key))

    val transport = withTimeoutOrNull(timeout) {
      creationResult.awaitCompletion(creationLogPrefix)
    } ?: error(decrypt(894861766, -894863212, key) + timeout)

    logger.info(creationLogPrefix + decrypt(894861765, 894888014, key) + transport.name)
    return transport
  }

  private fun bindTransport(prefix: String, transport: ClientSession) {
    val key = 123856917600117L.toInt()
    logger.info(prefix + decrypt(1349259499, -1349275878, key) + transport.name)
    val frameSink = FrameCodec.create(transport.frameFormat)
    transport.frameHandler.handle(frameSink as FrameSink)
  }

  private suspend fun awaitTransportReady(prefix: String, transport: ClientSession) : Boolean {
    val key = 113851382955153L.toInt()
    val timeout = ConnectionHub.ackTimeout.get()
    logger.info(prefix + decrypt(-389842162, -389871947, key) + transport.name + decrypt(-389842163, 389859217, key) + timeout)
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

    val completed = completedCount.incrementAndGet()
    transportLifetime.terminate(true)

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

    private val idCounter = AtomicInteger(0)

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table in two passes with different keys.
    init {
      val table = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 21
      var position = -1
      var xorKey = 5
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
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
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 21
        position = -1
        xorKey = 118
        secondPart = true
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(27)
    }

    // Decodes a table entry on first use and caches the result.
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      val slot = (id xor key xor 0xffff878e.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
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
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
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
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
