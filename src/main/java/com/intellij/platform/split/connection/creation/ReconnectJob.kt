package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.property.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

internal class ReconnectJob(
  private val registry: TransportCreatorRegistry,
  private val session: TransportCreator,
  private val key: String,
  private val lifetimeDefinition: LifetimeDefinition,
  private val future: CompletableFuture<ClientSession>,
  private val attemptIndex: Int,
  private val logPrefix: String,
  private val counter: AtomicInteger,
) {
  suspend fun run() {
    val seed = 37077196299887L.toInt()
    LOG.debug {
      logPrefix + decodeString(-1256437020 - -(-3458).toChar().code, 1256305950 + (-8716).toChar().code, seed)
    }

    val savedLifetime = lifetimeDefinition.createNested()

    try {
      LOG.debug {
        logPrefix + decodeString(-1256437020 - -(-3457).toChar().code, 1256305950 + (-5686).toChar().code, seed) +
        session.name
      }
      val result = session.createTransport(savedLifetime)

      val clientSessionName = result?.name

      LOG.info(
        logPrefix + decodeString(-1256437020 - -(-3460).toChar().code, -1256305950 + -(-5184).toChar().code, seed) +
        clientSessionName
      )

      if (result == null) {
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3459).toChar().code, 1256305950 + (-13525).toChar().code, seed)
        }
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          key = key,
          index = attemptIndex,
          logPrefix = logPrefix,
          session = session,
          savedLifetime = savedLifetime,
        )
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3454).toChar().code, 1256305950 + (-8133).toChar().code, seed)
        }
        return
      }

      result.setAttemptIndex(attemptIndex)

      TransportCreatorRegistry.bindTransport(registry, logPrefix, result)
      val connected = TransportCreatorRegistry.awaitTransportReady(registry, logPrefix, result)
      if (!connected) {
        LOG.info(
          logPrefix + decodeString(-1256437020 - -(-3453).toChar().code, -1256437020 - -(-15408).toChar().code, seed) +
          result.name +
          decodeString(-1256437020 - -(-3456).toChar().code, 1256437020 - (-6256).toChar().code, seed)
        )
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          key = key,
          index = attemptIndex,
          logPrefix = logPrefix,
          session = session,
          savedLifetime = savedLifetime,
        )
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
        }
        return
      }

      LOG.info(
        logPrefix + decodeString(-1256437020 - -(-3450).toChar().code, 1256437020 - (-11607).toChar().code, seed) +
        result.name +
        decodeString(-1256437020 - -(-3449).toChar().code, -1256305950 + -(-8896).toChar().code, seed)
      )

      val setResult = future.complete(result)
      LOG.debug {
        logPrefix + decodeString(-1256437020 - -(-3452).toChar().code, 1256437020 - (-14068).toChar().code, seed) +
        result.name +
        decodeString(-1256437020 - -(-3451).toChar().code, 1256305950 + (-7203).toChar().code, seed) +
        setResult
      }
      if (!setResult) {
        LOG.warn(
          logPrefix + decodeString(-1256437020 - -(-3446).toChar().code, -1256437020 - -(-11606).toChar().code, seed) +
          result.name +
          decodeString(-1256437020 - -(-3445).toChar().code, 1256437020 - (-7256).toChar().code, seed)
        )
        result.handle().release()
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          key = key,
          index = attemptIndex,
          logPrefix = logPrefix,
          session = session,
          savedLifetime = savedLifetime,
        )
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
        }
        return
      }

      LOG.info(
        logPrefix + decodeString(-1256437020 - -(-3448).toChar().code, 1256305950 + (-9386).toChar().code, seed) +
        result.name
      )
    }
    catch (e: Throwable) {
      try {
        val sessionName = session.name
        val errorMassage = e.message
        LOG.debug(
          logPrefix + decodeString(-1256437020 - -(-3447).toChar().code, -1256305950 + -(-5579).toChar().code, seed) +
          sessionName +
          decodeString(-1256437020 - -(-3442).toChar().code, -1256305950 + -(-3517).toChar().code, seed) +
          errorMassage,
          e
        )
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          key = key,
          index = attemptIndex,
          logPrefix = logPrefix,
          session = session,
          savedLifetime = savedLifetime
        )
      }
      catch (handlerError: Throwable) {
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
        }
        throw handlerError
      }
    }

    LOG.debug {
      logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
    }

    if (ConnectionState.completed == null) ++ClientSession.passCount

  }

  companion object {
    private val LOG: Logger
      get() = ConnectionLog.LOG

    private val encodedStrings: Array<String?> = loadEncodedStrings()
    private val decodedStrings = arrayOfNulls<String>(18)

    // Builds the string table from two parts, each split into length-prefixed chunks.
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 21
      var position = -1
      var xorKey = 11
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 119
            1 -> 71
            2 -> 46
            3 -> 125
            4 -> 95
            5 -> 87
            else -> 77
          }
          chars[i] = (chars[i].code xor (xorKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) {
          return strings
        }
        data = ""
        length = data.length
        chunkLength = 25
        position = -1
        xorKey = 21
        lastPart = true
      }
    }

    // Decodes one entry of the string table and caches the result.
    private fun decodeString(index: Int, salt: Int, seed: Int): String {
      val slot = (index xor seed xor 0x630d) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = when (chars[0].code and 0xff) {
        0 -> 170
        1 -> 191
        2 -> 241
        3 -> 190
        4 -> 59
        5 -> 161
        6 -> 156
        7 -> 201
        8 -> 145
        9 -> 165
        10 -> 207
        11 -> 186
        12 -> 83
        13 -> 32
        14 -> 181
        15 -> 217
        16 -> 116
        17 -> 91
        18 -> 219
        19 -> 153
        20 -> 75
        21 -> 234
        22 -> 95
        23 -> 50
        24 -> 196
        25 -> 205
        26 -> 108
        27 -> 78
        28 -> 46
        29 -> 72
        30 -> 251
        31 -> 57
        32 -> 31
        33 -> 100
        34 -> 48
        35 -> 254
        36 -> 130
        37 -> 63
        38 -> 139
        39 -> 107
        40 -> 97
        41 -> 115
        42 -> 3
        43 -> 225
        44 -> 122
        45 -> 10
        46 -> 51
        47 -> 77
        48 -> 198
        49 -> 197
        50 -> 237
        51 -> 235
        52 -> 238
        53 -> 86
        54 -> 131
        55 -> 22
        56 -> 87
        57 -> 39
        58 -> 133
        59 -> 34
        60 -> 212
        61 -> 223
        62 -> 199
        63 -> 216
        64 -> 167
        65 -> 53
        66 -> 154
        67 -> 114
        68 -> 89
        69 -> 40
        70 -> 192
        71 -> 162
        72 -> 64
        73 -> 179
        74 -> 42
        75 -> 245
        76 -> 147
        77 -> 166
        78 -> 125
        79 -> 92
        80 -> 247
        81 -> 175
        82 -> 138
        83 -> 52
        84 -> 56
        85 -> 24
        86 -> 85
        87 -> 38
        88 -> 8
        89 -> 119
        90 -> 43
        91 -> 231
        92 -> 160
        93 -> 44
        94 -> 150
        95 -> 143
        96 -> 169
        97 -> 106
        98 -> 121
        99 -> 250
        100 -> 202
        101 -> 172
        102 -> 184
        103 -> 233
        104 -> 126
        105 -> 118
        106 -> 232
        107 -> 47
        108 -> 36
        109 -> 102
        110 -> 252
        111 -> 140
        112 -> 20
        113 -> 30
        114 -> 137
        115 -> 94
        116 -> 148
        117 -> 195
        118 -> 82
        119 -> 177
        120 -> 180
        121 -> 152
        122 -> 194
        123 -> 45
        124 -> 62
        125 -> 37
        126 -> 188
        127 -> 33
        128 -> 61
        129 -> 123
        130 -> 242
        131 -> 81
        132 -> 227
        133 -> 76
        134 -> 146
        135 -> 204
        136 -> 222
        137 -> 14
        138 -> 221
        139 -> 109
        140 -> 224
        141 -> 248
        142 -> 23
        143 -> 218
        144 -> 110
        145 -> 25
        146 -> 26
        147 -> 210
        148 -> 171
        149 -> 236
        150 -> 229
        151 -> 132
        152 -> 73
        153 -> 35
        154 -> 117
        155 -> 112
        156 -> 226
        157 -> 84
        158 -> 88
        159 -> 11
        160 -> 111
        161 -> 19
        162 -> 101
        163 -> 144
        164 -> 21
        165 -> 128
        166 -> 211
        167 -> 104
        168 -> 41
        169 -> 71
        170 -> 93
        171 -> 208
        172 -> 193
        173 -> 228
        174 -> 55
        175 -> 12
        176 -> 54
        177 -> 149
        178 -> 68
        179 -> 136
        180 -> 185
        181 -> 255
        182 -> 58
        183 -> 178
        184 -> 5
        185 -> 183
        186 -> 127
        187 -> 182
        188 -> 155
        189 -> 69
        190 -> 200
        191 -> 174
        192 -> 79
        193 -> 28
        194 -> 90
        195 -> 230
        196 -> 249
        197 -> 4
        198 -> 103
        199 -> 135
        200 -> 142
        201 -> 6
        202 -> 129
        203 -> 151
        204 -> 96
        205 -> 99
        206 -> 244
        207 -> 158
        208 -> 80
        209 -> 209
        210 -> 243
        211 -> 120
        212 -> 66
        213 -> 141
        214 -> 70
        215 -> 220
        216 -> 15
        217 -> 2
        218 -> 60
        219 -> 29
        220 -> 240
        221 -> 13
        222 -> 1
        223 -> 105
        224 -> 18
        225 -> 27
        226 -> 49
        227 -> 7
        228 -> 206
        229 -> 157
        230 -> 173
        231 -> 17
        232 -> 9
        233 -> 98
        234 -> 215
        235 -> 74
        236 -> 163
        237 -> 176
        238 -> 203
        239 -> 189
        240 -> 239
        241 -> 16
        242 -> 214
        243 -> 0
        244 -> 124
        245 -> 213
        246 -> 65
        247 -> 113
        248 -> 168
        249 -> 246
        250 -> 67
        251 -> 164
        252 -> 187
        253 -> 159
        254 -> 253
        else -> 134
      }
      val mixed = salt xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
