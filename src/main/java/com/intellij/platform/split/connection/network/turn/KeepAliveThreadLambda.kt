/*
 * Runs a suspend loop that, every refreshDelay, fetches the TurnClient's active allocation,
 * refreshes it when it is flagged, and then rebinds each channel in the client's socket whose
 * binding is flagged for refresh. The class is itself a suspend (CoroutineScope) -> Unit, so it
 * can be handed over directly as a coroutine body. Failures inside one round are logged and the
 * loop keeps going, while interruption, cancellation or other failures outside that round end it.
 * Each log message starts with text from decryptString, which reads a 14-slot table that the
 * companion's init builds once from two packed strings and then caches per slot.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

/**
 * Coroutine body of the keep-alive loop of [TurnClient].
 *
 * It periodically refreshes the allocation and the channel bindings
 * to prevent them from expiring. It runs in a loop until the lifetime is terminated,
 * the coroutine is cancelled or the thread is interrupted.
 */
internal class KeepAliveThreadLambda(
  /** Reference to the TURN client instance */
  private val turnClient: TurnClient,
  /** Lifetime that controls the loop execution */
  private val lifetime: Lifetime,
  /** Time between refresh attempts */
  private val refreshDelay: Duration
) : suspend (CoroutineScope) -> Unit {
  /**
   * Executes the keep-alive loop until the lifetime is terminated.
   *
   * For each iteration:
   * 1. Waits for the refresh delay
   * 2. Checks if allocation is still active
   * 3. Refreshes allocation if needed
   * 4. Refreshes all channel bindings if needed
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The flag is raised before the first log call and before the first delay, so the client sees
    // the loop as running for the whole wait before the first refresh.
    turnClient.isKeepAliveThreadRunning.set(true)
    TurnClient.logger.info(decryptString(193983600 - 29911, 193983600 - 53613, STRING_KEY.toInt()))

    try {
      // The lifetime is checked only here, before each delay. A round that has already started its
      // delay still runs to the end even if the lifetime ends during the wait.
      while (lifetime.isAlive) {
        // The delay sits outside the inner try, so a cancellation thrown while suspended here
        // reaches the outer CancellationException handler and ends the loop instead of being
        // logged and retried.
        delay(refreshDelay)
        TurnClient.logger.debug { decryptString(193983600 - 29912, -193983600 + 41999, STRING_KEY.toInt()) }
        // The allocation is re-read every round rather than kept, so a replaced allocation is
        // picked up on the next iteration.
        val allocation = turnClient.getActiveAllocationOrNull()
        TurnClient.logger.debug {
          decryptString(193983600 - 29909, 193983600 - 50453, STRING_KEY.toInt()) + allocation?.relayedAddress
        }

        // With no allocation there is nothing to refresh or bind. The round is skipped and the
        // loop waits one more refreshDelay before asking again.
        if (allocation == null) {
          TurnClient.logger.info(decryptString(193983600 - 29910, 193983600 - 58212, STRING_KEY.toInt()))
          continue
        }

        // The allocation carries its own lifetime separate from the loop's. An ended allocation is
        // skipped the same way as a missing one, and its channels are not touched.
        if (allocation.lifetime.isNotAlive) {
          TurnClient.logger.info(decryptString(193983600 - 29907, 193983600 - 53639, STRING_KEY.toInt()))
          continue
        }

        // The allocation refresh and all channel binds share this one try. A failure in
        // refreshAllocation skips every channel bind for this round, and a failure on one channel
        // skips the channels after it.
        try {
          if (allocation.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          TurnClient.logger.debug { decryptString(193983600 - 29908, 193983600 - 47499, STRING_KEY.toInt()) }
          // Only channels whose isRefreshRequired is set are bound again. Up-to-date channels cost
          // nothing in a round.
          for (channel in turnClient.socket.peersByChannel.values) {
            if (!channel.isRefreshRequired) continue

            // Each rebind reuses the channel's existing number and wraps its peer address as UDP,
            // so the binding is renewed rather than replaced.
            val peerAddress = TransportAddress(channel.peerAddress, Transport.UDP)
            turnClient.channelBind(channel.channelNumber, peerAddress)
          }
        }
        catch (e: TurnError) {
          // TurnError is logged together with its message and the loop continues with the next
          // delay.
          TurnClient.logger.error(decryptString(193983600 - 29906, -193983600 + 55359, STRING_KEY.toInt()) + e.message, e)
        }
        catch (e: Throwable) {
          // Any other failure in the round is also logged without stopping the loop, so one bad
          // refresh does not end keep-alive.
          TurnClient.logger.error(decryptString(193983600 - 29919, -193983600 + 32334, STRING_KEY.toInt()) + e.message, e)
        }
      }
      // This is reached only when the lifetime check at the top of the loop fails.
      TurnClient.logger.info(decryptString(193983600 - 29920, -193983600 + 60880, STRING_KEY.toInt()))
    }
    catch (e: InterruptedException) {
      // An interrupt ends the loop with an info log rather than an error.
      TurnClient.logger.info(decryptString(193983600 - 29917, -193983600 + 31591, STRING_KEY.toInt()))
    }
    catch (e: CancellationException) {
      // java.util.concurrent.CancellationException is the type kotlinx coroutines use for
      // cancellation on the JVM, so coroutine cancellation ends up here and is logged as info.
      TurnClient.logger.info(decryptString(193983600 - 29918, -193983600 + 52038, STRING_KEY.toInt()))
    }
    catch (e: Throwable) {
      // This catches failures outside the inner try, for example from the allocation lookup. It
      // ends the loop.
      TurnClient.logger.error(decryptString(193983600 - 29915, -193983600 + 34566, STRING_KEY.toInt()) + e.message, e)
    }
  }

  companion object {
    /**
     * decryptString is always called with STRING_KEY.toInt(), so only the low 32 bits of this
     * constant take part.
     */
    private const val STRING_KEY = 58532008236489L

    /**
     * This field holds the packed table filled by init, indexed by the slot decryptString
     * computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * This field caches each slot's decoded text once first requested. Null means the slot has not
     * been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Decodes the two packed string tables once when the class is loaded
    init {
      // The table has 14 slots. Any chunk past the fourteenth would throw
      // ArrayIndexOutOfBoundsException during class init.
      val strings = arrayOfNulls<String>(14)
      var count = 0
      var data = "\u0008\u00d6W\u00c9\u00b4y\u00cb^\u00f2\u00f5\u00e3<\u00f4\u000c\u00ad+\u00d2\u008b\u00b4\u00dd\u00d7\u0004\u00a5\u00c1F\u0022\u00eca\u00d6\u0080\u00e9<\u0010\u00f3\u00bc1\u00ed\u00dd\u0091_\u007d\u008c\u00996\u00c3\u00c6\u009bp\u00eeP\u0081\u00db\u00b1\u00dbU\u00dd\u0024\u00a7)\u00a26\u000a\u0086\u001c\u00a1\u0008\u000a\u00bc\u00c3\u001f\u00f3\u00d0\u00ce)e\u000fj\u00fb\u00fd+\u000d\u00e4D\u00da\u00dch'U\u00a5\u00b7<\u007f\u00bf3\u0004\u008e\u00d6\u00c2\u0084\u0018\u00cdr2p\u00fb\u008c\u00f7\u001a\u00cd\u00f3\u008a\u00c0p\u008dt/\u009d\u00a7\u00b9\u00da\u00ba\u00c9\u00c7\u00e8Y\u009b\u00d8\u00f5\u00a9/\u00dc~i\u0001\u0019\u0014\u000386\u00a8:4\u0014.\u00907\u000a\u00e9\u0017.\u00bc\u0085\u00ca\u00c1\u00d2\u0006\u00e7Bt\u00c3\u00bd\u00c8\u0084\u00a8\u00bd:H\u0012\u0002\u00fen\u0098\u00f9\u00a7e\u00e7\u00f8\u00dc\u009aLk\u000eu\u00b5\u008f\u000a\u0012)&#\u0009\u00d6d\u00f5i\u00edE\u00dc\u00c5\u00b2\u00b5C\u007d4\u00f9\u0095a\u00f2q/\u00a5\u00db\u0009\u00f9\u00a9\u00b4\u0006&\u00f3zP\u00c2\u0098\u00c8\u00c2\u00b8\u00de\u00e4]\u0022v;\u0093\u00e4\u00ca\u0090\u00d2!\u0088^\u00e4\u00c9Cn\u00ad]\u00f4A\u00dc\u0013\u00a6\u00e4\u000f\u009c\u000c\u0081[\u0018n!4\u0005\u0019Me\u0000Q\u0095),\u008f\u00ae\u00a7\u00c6\u00aa\u0098\u0008b\u008ar\u00ec\u00cc\u0015\u0012\u0091\u00f2\u0001\u00f3\u0007\u0088G\u00cc\u0095\u00e2d1\u0003\u00b9\u009aI\u00e7\u0080\u00b9z\u00e4\u00b4-\u0001Gf\u008eV\u00e0("
      var length = data.length
      // The first chunk length comes from a char's code, here 56. Every later length is read from
      // the data itself.
      var chunkLength = '8'.code
      // Starting at -1 lets the increment at the top of the loop either land on index 0 or step
      // past the length char just read.
      var position = -1
      var mask = 108
      var secondPass = false
      while (true) {
        // Trace: position becomes 0 and chars 0..55 are taken. Then position moves to 56, where
        // the next length is read, and the next pass starts at 57.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The per-char XOR value cycles with period 7 over the index. For example, index 8 gives
          // 8 % 7 = 1, so shift is 88, and with mask 108 each such char is XORed with 108 xor 88 =
          // 52.
          val shift = when (index % 7) {
            0 -> 123
            1 -> 88
            2 -> 84
            3 -> 72
            4 -> 13
            5 -> 68
            else -> 92
          }
          chars[index] = (chars[index].code xor (mask xor shift)).toChar()
          index++
        } while (index < chars.size)
        // Strings are stored in the order they are decoded across both passes, so slot numbers
        // depend on that order.
        strings[count++] = String(chars).intern()

        position += chunkLength
        // Position now points at the next chunk's length char if any data is left. Otherwise the
        // current string is exhausted.
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The second string is decoded only once. After it runs out, the loop stops.
        if (secondPass) break

        data = "\u00a9\u008a7+X\u0011\u00cf\u00e8\u0013\u001f\u0018]wo\u0024\u0007\u0086\u009an'\u0009.\u00cb\u00c7\u0003F\u0014\u000cHk\u000b\u0017\u00df\u0096?\u0018\u000d\u0001\u00db\u009e\u000f\u0017+\u0008g\u007bR\u001b\u008e\u00a9;7\u001dX\u00d7\u00cf0\u0013\u0004\u0018>1UG\u0081\u0086\u0013\u00edB\u00b1\u00beu\u0017Q\u0017\u00dc\u00acV\u00db\u001b!\u00dd\u00fa\u008d\u00da\u00ff\u00ca\u00a5\u00d2i\u00ec\u00dcC\u00ad\u00fa\u0060\u0001\u00225X\u00b6_\u00a6\u00bb\u00fe\u00f4.\u00fa\u008d\u00c0o';\u009cL\u00fd\u00aa\u0082u\u005cX\u00c8\u00cb\u00e6\u008c*\u00df\u0088\u00b5\u00c1\u00ec\u00b3G\u00d6\u00e8\u00dc\u00ff\u0083k\u00d2#4F\u00bc\u001b\u008aT\u0085\u0096Y\u00b25\u0018\u00ff(\u0091&\u000f\u00e4\u00edj\u00fe\u008d D\u00f2\u00c6\u0089\u00c2\u00a2\u00cb\u0085Er\u008ar\u00de'\u0080wd\u00bb\u00d8\u0060\u0011\u0090\u00c4\u005c\u0009\u008ci\u00ab\u001c\u00b4\u00bb\u00bd\u00a3#\u00b8\u0017\u00ed\u00c5\u00d6\u0088\u0024+\u00fb\u008cT\u00ff\u00a9\u00c2\u0015TT\u00c9J\u00c6\u00bc.\u00d9\u0012!\u00d1\u00b7\u00eb\u00ca\u00bf\u007b\u00d1\u00fa\u0011H\u00cb\u00dd\u007fP\u009f\u000a\u00bc\u00c50;\u00fd\u0018\u00a7\u00ff\u0001\u00b3)\u00fep\u00f4\u0060\u00bd1\u0097*\u0004\u0006@?\u00fd\u0011\u00f1\u00f5\u0024-\u0017t\u00deL\u00f9\u00a5\u00a5\u00ceK~e%\u008f\u00fe\u000f\u00c6L\u00ebf\u00d9>\u00b45%93\u000c\u0008\u00a2<t\u008bx2\u00cf\u00b9\u000c\u00c1\u00cf\u00ef\u00e3n\u00ef\u001c\u00c1A\u001a\u0001\u00d9\u00f8\u00cb_\u0093A\u001d;\u00ee\u000d\u00ef\u0080\u000d"
        length = data.length
        // The second pass resets the starting chunk length, position and mask but keeps appending
        // to the same table, because count is not reset.
        chunkLength = '='.code
        position = -1
        mask = 86
        secondPass = true
      }
      // The cache starts empty and matches the table's size, so every slot index valid for one is
      // valid for the other.
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(14)
    }

    // Decodes and caches the string in the slot selected by the arguments
    private fun decryptString(index: Int, salt: Int, key: Int): String {
      // The slot is the call's index XORed with the key and 0x6a50, kept to 16 bits. It must fall
      // in 0..13, or the array access throws.
      val slot = (index xor key xor 0x6a50) and 0xffff
      // Each slot is decoded at most once per cache fill, and later calls return the cached
      // string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the stored first char picks a fixed offset from this table. Only 255
        // reaches the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 119
          1 -> 118
          2 -> 178
          3 -> 129
          4 -> 137
          5 -> 163
          6 -> 86
          7 -> 89
          8 -> 215
          9 -> 126
          10 -> 192
          11 -> 156
          12 -> 42
          13 -> 149
          14 -> 7
          15 -> 79
          16 -> 49
          17 -> 194
          18 -> 195
          19 -> 75
          20 -> 31
          21 -> 131
          22 -> 213
          23 -> 164
          24 -> 38
          25 -> 146
          26 -> 39
          27 -> 207
          28 -> 18
          29 -> 124
          30 -> 35
          31 -> 127
          32 -> 134
          33 -> 138
          34 -> 83
          35 -> 174
          36 -> 0
          37 -> 117
          38 -> 34
          39 -> 15
          40 -> 136
          41 -> 90
          42 -> 157
          43 -> 51
          44 -> 110
          45 -> 64
          46 -> 56
          47 -> 104
          48 -> 161
          49 -> 61
          50 -> 28
          51 -> 238
          52 -> 41
          53 -> 72
          54 -> 74
          55 -> 10
          56 -> 236
          57 -> 9
          58 -> 57
          59 -> 55
          60 -> 113
          61 -> 158
          62 -> 93
          63 -> 144
          64 -> 132
          65 -> 19
          66 -> 122
          67 -> 139
          68 -> 211
          69 -> 128
          70 -> 3
          71 -> 221
          72 -> 189
          73 -> 88
          74 -> 200
          75 -> 8
          76 -> 47
          77 -> 179
          78 -> 253
          79 -> 12
          80 -> 202
          81 -> 150
          82 -> 140
          83 -> 142
          84 -> 133
          85 -> 48
          86 -> 11
          87 -> 162
          88 -> 203
          89 -> 68
          90 -> 143
          91 -> 176
          92 -> 169
          93 -> 210
          94 -> 255
          95 -> 29
          96 -> 227
          97 -> 245
          98 -> 145
          99 -> 177
          100 -> 233
          101 -> 71
          102 -> 171
          103 -> 82
          104 -> 135
          105 -> 155
          106 -> 226
          107 -> 27
          108 -> 20
          109 -> 16
          110 -> 33
          111 -> 199
          112 -> 235
          113 -> 108
          114 -> 214
          115 -> 77
          116 -> 225
          117 -> 14
          118 -> 219
          119 -> 60
          120 -> 218
          121 -> 109
          122 -> 58
          123 -> 234
          124 -> 186
          125 -> 102
          126 -> 183
          127 -> 208
          128 -> 23
          129 -> 185
          130 -> 105
          131 -> 67
          132 -> 87
          133 -> 182
          134 -> 197
          135 -> 165
          136 -> 115
          137 -> 153
          138 -> 175
          139 -> 160
          140 -> 190
          141 -> 6
          142 -> 198
          143 -> 166
          144 -> 111
          145 -> 222
          146 -> 44
          147 -> 70
          148 -> 148
          149 -> 191
          150 -> 228
          151 -> 181
          152 -> 96
          153 -> 237
          154 -> 63
          155 -> 30
          156 -> 220
          157 -> 92
          158 -> 247
          159 -> 151
          160 -> 232
          161 -> 84
          162 -> 223
          163 -> 251
          164 -> 112
          165 -> 125
          166 -> 250
          167 -> 204
          168 -> 32
          169 -> 206
          170 -> 37
          171 -> 13
          172 -> 254
          173 -> 243
          174 -> 69
          175 -> 94
          176 -> 114
          177 -> 246
          178 -> 159
          179 -> 230
          180 -> 244
          181 -> 59
          182 -> 95
          183 -> 224
          184 -> 73
          185 -> 172
          186 -> 212
          187 -> 22
          188 -> 50
          189 -> 97
          190 -> 24
          191 -> 100
          192 -> 46
          193 -> 107
          194 -> 229
          195 -> 21
          196 -> 106
          197 -> 36
          198 -> 154
          199 -> 120
          200 -> 240
          201 -> 54
          202 -> 170
          203 -> 43
          204 -> 91
          205 -> 5
          206 -> 252
          207 -> 62
          208 -> 4
          209 -> 239
          210 -> 130
          211 -> 152
          212 -> 205
          213 -> 187
          214 -> 188
          215 -> 216
          216 -> 65
          217 -> 180
          218 -> 242
          219 -> 85
          220 -> 248
          221 -> 98
          222 -> 209
          223 -> 66
          224 -> 99
          225 -> 116
          226 -> 193
          227 -> 52
          228 -> 53
          229 -> 173
          230 -> 249
          231 -> 81
          232 -> 241
          233 -> 141
          234 -> 25
          235 -> 78
          236 -> 2
          237 -> 17
          238 -> 231
          239 -> 101
          240 -> 121
          241 -> 80
          242 -> 1
          243 -> 45
          244 -> 217
          245 -> 26
          246 -> 184
          247 -> 168
          248 -> 196
          249 -> 147
          250 -> 40
          251 -> 167
          252 -> 76
          253 -> 201
          254 -> 103
          else -> 123
        }
        // The salt is mixed with the key, and its low and second bytes seed the two running keys.
        val mixed = salt xor key
        // The subtraction wraps into 0..255. For example, a low byte of 10 with offset 129 gives
        // 10 - 129 + 256 = 137.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, so each half of the string is decoded
        // as its own chain.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the char just
            // decoded, so each output depends on all earlier chars of the same parity. For
            // example, 137 rotates to 49.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning makes repeated calls for a slot share one String instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      // After the branch above the slot is always filled, so the non-null assertion holds.
      return decryptedStrings[slot]!!
    }
  }
}
