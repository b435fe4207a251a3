/*
 * Runs one transport-creation attempt and tries to hand the resulting session to a shared future.
 * run() opens a nested lifetime for the attempt, asks the creator for a transport, binds it
 * through the registry and waits until it is ready; only then does it complete the future. If
 * there is no transport, it is not ready, or the future was already completed, the attempt ends
 * with TransportCreatorRegistry.onCreatorFinished, and the catch block sends a thrown error there
 * too. Log texts come from a string table built once in the companion and decoded entry by entry
 * on first use, then cached.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.property.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance per attempt: the future, counter and registry can be shared with other attempts,
 * while attemptIndex and the nested lifetime belong to this one; all of them are passed unchanged
 * to onCreatorFinished.
 */
internal class ReconnectJob(
  private val registry: TransportCreatorRegistry,
  private val creator: TransportCreator,
  private val creationLogPrefix: String,
  private val lifetimeDefinition: LifetimeDefinition,
  private val future: CompletableFuture<ClientSession>,
  private val attemptIndex: Int,
  private val logPrefix: String,
  private val counter: AtomicInteger,
) {
  /**
   * Suspends while the creator builds the transport and while the registry waits for readiness.
   * The early returns skip only the final debug log and the passCount check.
   */
  suspend fun run() {
    // toInt keeps only the low 32 bits of the long; this seed is mixed into both the slot and the
    // keys of every decodeString call in this method.
    val seed = 37077196299887L.toInt()
    // The lambda form of debug builds its message only when debug logging is on, so these
    // decodeString calls do not run otherwise.
    LOG.debug {
      logPrefix + decodeString(-1256437020 - -(-3458).toChar().code, 1256305950 + (-8716).toChar().code, seed)
    }

    // Nested under the outer lifetime, so ending the outer one also ends this attempt; on success
    // this method does not end it.
    val attemptLifetime = lifetimeDefinition.createNested()

    try {
      LOG.debug {
        logPrefix + decodeString(-1256437020 - -(-3457).toChar().code, 1256305950 + (-5686).toChar().code, seed) +
        creator.name
      }
      // A null result means the creator produced no transport; any exception thrown here goes
      // straight to the catch block.
      val result = creator.createTransport(attemptLifetime)

      // Read with a safe call before the null check, so the info line below prints "null" when no
      // transport was made.
      val clientSessionName = result?.name

      LOG.info(
        logPrefix + decodeString(-1256437020 - -(-3460).toChar().code, -1256305950 + -(-5184).toChar().code, seed) +
        clientSessionName
      )

      // Gives up this attempt without touching the future; onCreatorFinished receives the attempt
      // lifetime so it can act on it.
      if (result == null) {
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3459).toChar().code, 1256305950 + (-13525).toChar().code, seed)
        }
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          creationLogPrefix = creationLogPrefix,
          index = attemptIndex,
          logPrefix = logPrefix,
          creator = creator,
          attemptLifetime = attemptLifetime,
        )
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3454).toChar().code, 1256305950 + (-8133).toChar().code, seed)
        }
        return
      }

      // The index is stored on the session before binding, so the registry already sees which
      // attempt the transport came from.
      result.setAttemptIndex(attemptIndex)

      TransportCreatorRegistry.bindTransport(registry, logPrefix, result)
      // Binding must come first; a false result means the transport never became ready and is
      // treated like a failed attempt.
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
          creationLogPrefix = creationLogPrefix,
          index = attemptIndex,
          logPrefix = logPrefix,
          creator = creator,
          attemptLifetime = attemptLifetime,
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

      // CompletableFuture.complete returns false when the future already holds a value or
      // exception, for example when another attempt completed it first.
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
        // The session lost the race, so its handle is released here before finishing, since
        // nothing else will receive it through the future.
        result.handle().release()
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          creationLogPrefix = creationLogPrefix,
          index = attemptIndex,
          logPrefix = logPrefix,
          creator = creator,
          attemptLifetime = attemptLifetime,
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
      // Throwable also covers coroutine cancellation, so a cancelled attempt is reported through
      // onCreatorFinished as well.
      try {
        val creatorName = creator.name
        val errorMessage = e.message
        LOG.debug(
          logPrefix + decodeString(-1256437020 - -(-3447).toChar().code, -1256305950 + -(-5579).toChar().code, seed) +
          creatorName +
          decodeString(-1256437020 - -(-3442).toChar().code, -1256305950 + -(-3517).toChar().code, seed) +
          errorMessage,
          e
        )
        TransportCreatorRegistry.onCreatorFinished(
          counter = counter,
          registry = registry,
          future = future,
          creationLogPrefix = creationLogPrefix,
          index = attemptIndex,
          logPrefix = logPrefix,
          creator = creator,
          attemptLifetime = attemptLifetime
        )
      }
      catch (handlerError: Throwable) {
        LOG.debug {
          logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
        }
        // If reporting the failure itself fails, that error is rethrown and the original one is
        // not, after only the debug line has been written.
        throw handlerError
      }
    }

    LOG.debug {
      logPrefix + decodeString(-1256437020 - -(-3455).toChar().code, 1256437020 - (-15529).toChar().code, seed)
    }

    if (ConnectionState.completed == null) ++ClientSession.passCount

  }

  companion object {
    /**
     * A getter, so each use reads ConnectionLog.LOG again instead of keeping a copy.
     */
    private val LOG: Logger
      get() = ConnectionLog.LOG

    /**
     * Filled once when the companion initializes; decodeString reads it by slot.
     */
    private val encodedStrings: Array<String?> = loadEncodedStrings()
    /**
     * Cache of decoded texts, one per slot, holding the same number of slots as the table.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    // Builds the string table from two parts, each split into length-prefixed chunks.
    private fun loadEncodedStrings(): Array<String?> {
      // The two parts together must produce at most 18 chunks, or count runs past the array end.
      val strings = arrayOfNulls<String>(18)
      // Keeps counting across both parts, so the second part's chunks follow the first part's in
      // the table.
      var count = 0
      var data = "\u00918\u00cf\u009cv@EX\u000f\u0022\u00f6\u00e2&\u00cd\u008e\u0015\u00e5\u00b4\u00caOA\u0012)\u00c4\u00806\u00b2\u00e1P\u0006\u00ad\u00e9\u00a2\u009b\u00ac\u00e2\u00df\u00fa\u00d9\u0002\u001cq\u00ce\u00d2L\u00f7\u00a6\u0010\u00ab\u0024\u0091:\u008ai\u0015o\u007f\u0080\u00f9|\u00fb\u00d8\u00da\u00a1\u0022\u00b9\u00b8S\u00da"
      var length = data.length
      var chunkLength = 21
      // Starts at -1 because the loop increments before reading, so the first chunk begins at 0
      // and uses the fixed chunkLength.
      var position = -1
      var xorKey = 11
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        // Each char is XORed with the part's key combined with a mask that repeats every 7
        // positions, so equal chars at different positions encode differently.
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
        // Now points at the char just after the chunk; that char's code is the next chunk's
        // length, and the increment at the loop top skips past it.
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // Reaching the end of the first part swaps in the second part with its own first-chunk
        // length and key; the end of the second part returns the table.
        if (lastPart) {
          return strings
        }
        data = "+Y\u000c_\u00c6\u00f9t7_3\u0096\u001d\u00f7\u00efi\u008c\u00c4Z3O\u00a0)\u00deY\u00da&\u00e3\u0022\u00150\u00e5\u0014\u0010\u008a\u00d3\u0084\u0002\u00f0\u00cb\u0022\u00831\u007f\u0005+p9\u00c9R\u00dbx\u00a0\u00bb\u009eY\u00b3\u000a\u00cf>\u0088\u0005I\u00f5\u00a8\u000c\u001b\u00ca\u001d-\u0015\u00b8\u008d\u00ee\u009a\u00a6\u0087\u00e5\u000dl\u00e5\u00ad\u00fa\u00eb[\u00bb\u00e3\u00a6J\u00ab\u00c9\u000e\u0016\u00e0\u00cfu\u008d\u00e9\u00a3\u0091|\u00e3Z\u0008-\u000b\u0016\u0003\u00d6\u00d3\u00d5\u0087\u00d9\u0099\u0010\u0016\u00b8\u00f2i*\u009bX\u005c\u00f2\u00a0%\u00c0\u0095\u00c4\u00f4\u00d6\u00a8\u00ecj\u001d6z\u0092\u0001g'C<\u0001\u00eeo\u0060P=\u00c6pn\u0000\u0001\u00eeF\u001b\u00fa\u00fa3_\u00cb\u00b0\u008f\u00a0^ti\u00b3\u00dd>\u009a~,\u00beG\u008f\u00bdp\u0089\u000a(\u00bc3\u00fd\u00f7xZ|\u00d5\u0011\u000c\u000d\u00c5\u00df\u00ccM\u0084\u0086i\u00fbV\u00ab\u00fb#\u00d1<\u001a\u00c1\u00016a@\u00f5\u00c5\u00b4\u00ec<De\u009b\u00f9\u0086\u00f8\u0000\u0019\u00c32Y\u00ffT\u008eH\u0089\u005c\u00b0\u00b5\u00b6\u00b20\u001b\u0089\u00f6X\u00b7GU?@\u0003\u0015\u00dcfK\u0090\u00aegx\u00dft/\u00cd\u00f13;H\u00bcZ\u000aq\u00d7G\u008e\u00af\u00c3Yp\u00fa\u00db\u000fe\u0009\u009e\u00c0\u00dfvo\u0001|\u009b\u00fb\u00e5c\u00e3\u00f9"
        length = data.length
        chunkLength = 25
        position = -1
        xorKey = 21
        lastPart = true
      }
    }

    // Decodes one entry of the string table and caches the result.
    private fun decodeString(index: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept, yet the table has 18 slots, so callers must pass an index
      // that maps below 18.
      val slot = (index xor seed xor 0x630d) and 0xffff
      // Cached by slot alone: a later call with a different salt gets the first decoded text back.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first stored char picks a value from the table below; it is subtracted
      // from both starting keys.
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
      // The salt and seed together give two key bytes: bits 0–7 start the even-position key and
      // bits 8–15 the odd-position key.
      val mixed = salt xor seed
      // Wraps into 0..255; for example a low byte of 10 with a shift of 200 gives -190, then 66.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions run two separate key streams, and the first char is decoded too.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits, then mixes in the just-decoded char, so each
          // key depends on every earlier char at that parity; for example a key of 1 rotates to 32
          // before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned like the table entries; the write below is unsynchronized, so concurrent calls
      // may decode the same slot more than once.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
