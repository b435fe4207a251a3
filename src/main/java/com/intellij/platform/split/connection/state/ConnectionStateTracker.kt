/*
 * Tracks a connection's lifecycle state as a shared flow and filters each requested change through
 * a fixed transition table. Callers pass a requested state to publishState, which queues it on a
 * private updates flow. One coroutine in scope takes each queued state, compares it with the
 * current state from awaitState, and emits it only if isTransitionAllowed returns true. A second
 * coroutine forwards every current state to the subclass through emitState. Log and exception
 * messages are built from an encoded string table that the companion unpacks once and decodes
 * entry by entry on first use.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply logTag and emitState. Both coroutines start during construction, so scope must
 * be active when the tracker is built, and cancelling scope stops all tracking.
 */
internal abstract class ConnectionStateTracker(protected val scope: CoroutineScope) {
  /**
   * Holds the current state. The replay slot always carries the latest value and is seeded with
   * initialState. That tryEmit succeeds because a fresh flow with no subscribers just stores the
   * value in its replay cache.
   */
  private val _stateFlow = MutableSharedFlow<ConnectionStateKind>(
    REPLAY, BUFFER_CAPACITY
  ).apply {
    tryEmit(initialState)
  }

  /**
   * Values emitted directly through this property skip the transition check that the updates
   * collector applies.
   */
  protected val mutableStateFlow: MutableSharedFlow<ConnectionStateKind>
    get() = _stateFlow

  /**
   * A read-only view for observers; each new collector first receives the latest state from the
   * replay cache.
   */
  val stateFlow: SharedFlow<ConnectionStateKind>
    get() = _stateFlow.asSharedFlow()

  /**
   * Used as the prefix of the debug messages in publishState and isTransitionAllowed.
   */
  abstract val logTag: String

  /**
   * Queue of requested states. Its replay slot keeps the most recent request, so a state published
   * before the collector subscribes is not lost, but with no subscriber only that latest request
   * is kept.
   */
  private val updates = MutableSharedFlow<ConnectionStateKind>(REPLAY, BUFFER_CAPACITY)

  /**
   * Both launches run in scope. Depending on its dispatcher, they may start before a subclass has
   * run its own initializers, so emitState can then see subclass fields that are not yet set.
   */
  init {
    // Applies published states that pass the transition check.
    scope.launch {
      // Requests are handled one at a time, so each check reads the state left by the previous
      // request. An exception from isTransitionAllowed ends this coroutine, and requests published
      // after that are no longer applied.
      updates.collect { newState ->
        if (isTransitionAllowed(awaitState(), newState)) {
          // Example: with current state Connecting, a Connected request falls into Connecting's
          // else branch, returns true and is emitted. A second Connected request then returns
          // false and is dropped.
          mutableStateFlow.emit(newState)
        }
      }
    }

    // Hands every current state to the subclass.
    scope.launch {
      // collectLatest cancels an unfinished emitState call when a newer state arrives, so the
      // subclass may not finish handling a state that is quickly replaced. Because of replay, the
      // first call receives the state current at subscription, which is initially NotConnected.
      mutableStateFlow.collectLatest { state ->
        emitState(state)
      }
    }
  }

  abstract suspend fun emitState(state: ConnectionStateKind)

  /**
   * Returns once the request is queued, not once it is applied. emit suspends only when the
   * collector falls more than the buffer behind. The debug lambda builds its message only when
   * debug logging is enabled.
   */
  suspend fun publishState(newState: ConnectionStateKind) {
    // toInt keeps only the low 32 bits of seed before it is passed to decryptString.
    val seed = 18222610756053L
    LOG.debug {
      logTag + decryptString(935446590 + 31783, -935446590 + -(-19794).toChar().code, seed.toInt()) + newState
    }
    updates.emit(newState)
  }

  /**
   * Returns at once, because _stateFlow's replay slot is filled from construction and first()
   * takes that latest value.
   */
  suspend fun awaitState(): ConnectionStateKind {
    return _stateFlow.first()
  }

  abstract suspend fun handleEvent(i: Int, text: String?)

  /**
   * Returns true to apply a request, false to ignore it, or throws. A repeated state is ignored,
   * except NotConnected, which throws. Every move into NotConnected throws, and Terminated accepts
   * nothing but a repeat of itself. Moves routed through logUnexpectedTransition are logged as
   * errors but still applied.
   */
  private fun isTransitionAllowed(from: ConnectionStateKind, to: ConnectionStateKind): Boolean {
    val seed = 70187971165462L
    LOG.debug {
      logTag + decryptString(384428310 - (-24463).toChar().code, 384428310 - (-18994).toChar().code, seed.toInt()) + from +
      decryptString(384428310 - (-24462).toChar().code, 384428310 - (-22270).toChar().code, seed.toInt()) + to
    }
    // The outer when has no else, so as an expression it must list every ConnectionStateKind
    // subtype, and a new kind needs a branch here. Example: from Closed, a Terminated request
    // reaches Closed's else branch and returns true.
    return when (from) {
      is ConnectionStateKind.NotConnected -> when (to) {
        is ConnectionStateKind.Connecting -> true

        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined,
        is ConnectionStateKind.Terminated -> logUnexpectedTransition(from, to)
      }

      is ConnectionStateKind.Connecting -> when (to) {
        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connecting -> false
        else -> true

      }

      is ConnectionStateKind.Connected -> when (to) {
        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connecting -> logUnexpectedTransition(from, to)
        is ConnectionStateKind.Connected -> false

        else -> true
      }

      is ConnectionStateKind.Faulted -> when (to) {
        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Faulted -> false
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined -> logUnexpectedTransition(from, to)

        is ConnectionStateKind.Terminated -> true
      }

      is ConnectionStateKind.Closed -> when (to) {
        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Closed -> false
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Declined -> logUnexpectedTransition(from, to)

        else -> true
      }

      is ConnectionStateKind.Declined -> when (to) {
        is ConnectionStateKind.NotConnected -> onBadTransition(from, to)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Declined -> false
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Closed -> logUnexpectedTransition(from, to)

        else -> true
      }

      is ConnectionStateKind.Terminated -> when (to) {
        is ConnectionStateKind.Terminated -> false
        else -> onTransitionFromTerminated(from, to)
      }
    }
  }

  /**
   * The parameter is typed NotConnected because each caller passes a target that its branch has
   * already smart-cast. The Nothing return type lets the call stand as a Boolean branch value.
   */
  private fun onBadTransition(from: ConnectionStateKind, to: ConnectionStateKind.NotConnected): Nothing {
    val seed = 54155321001834L
    throw IllegalStateException(
      decryptString(-78379860 - -11827, 78379860 - 7040, seed.toInt()) + from +
      decryptString(-78379860 - -11826, 78379860 - 28950, seed.toInt()) + to
    )
  }

  /**
   * Reports the move through LOG.error and returns true, so the caller still emits the new state.
   */
  private fun logUnexpectedTransition(from: ConnectionStateKind, to: ConnectionStateKind): Boolean {
    val seed = 53556429625807L
    LOG.error(
      decryptString(1812567030 - 10110, 1812567030 - 19417, seed.toInt()) + from +
      decryptString(1812567030 - 10107, -1812567030 - -26769, seed.toInt()) + to
    )
    return true
  }

  /**
   * Terminated is final: every target other than Terminated itself ends here.
   */
  private fun onTransitionFromTerminated(from: ConnectionStateKind.Terminated, to: ConnectionStateKind): Nothing {
    val seed = 79974852934497L
    throw IllegalStateException(
      decryptString(1733138610 - (-13861).toChar().code, -1733007540 + -(-3782).toChar().code, seed.toInt()) + from +
      decryptString(1733138610 - (-13859).toChar().code, -1733007540 + -(-3817).toChar().code, seed.toInt()) + to
    )
  }

  companion object {
    private val encryptedStrings: Array<String?>
    /**
     * Decoded entries, cached at the same indices as encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the obfuscated string table.
    init {
      // The array holds nine entries, so the two encoded strings together must hold at most nine
      // chunks, or count runs past the end of the array.
      val chunks = arrayOfNulls<String>(9)
      var count = 0
      // data is a run of chunks, each preceded by one char that gives its length. The first chunk
      // is the exception: its length starts in chunkLength.
      var data = "Z~_\u000e\u0090Hfy(Z\u00af%\u0007l\u0011\u00a1\u001d2\u00d0Zj\u00d4\u00f1\u00c0\u007f\u009e*\u00b44\u0088\u008c\u009c\u001382\u001cC.\u00fd\u00b4\u0009\u00dd O\u00fd\u00e0x\u00e5\u0000~E\u00c6\u0002\u000fn\u001435=M\u008a6\u00bb;\u00c0f\u00ec5\u0094ak#\u00af!\u00e6\u0090\u0002w\u00e4\u0017X\u001b\u00c6\u00d7\u00ca\u00dfI\u00d6a\u0013\u00aaU4<D\u009b\u0015u\u0024\u000c\u00a3\u00a9\u00d54\u00f5\u00f7Ng4@\u00d9\u00a6\u00d3\u00ea8c\u001a\u00c3\u0019\u000d\u0010\u00b2\u00e1@\u00bf\u000e2k\u00c0Hy\u00c1\u00ee\u00b8>4\u00f3\u00f4\u00ceOs\u001aTF\u0098\u0012\u00ab\u00fe\u00cb+\u0082.\u00d3\u007d\u0098\u0011"
      var dataLength = data.length
      var chunkLength = '\u000e'.code
      // offset starts at -1 because the offset++ at the top of the loop steps over a length char.
      // With a first length L, chunk one is data[0, L), data[L] holds the next length, and the
      // next chunk starts at L+1.
      var offset = -1
      var key = 47
      var lastBlock = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with key combined with a mask chosen by the char's position modulo
          // 7, so equal chars at different positions decode differently.
          val mask = when (i % 7) {
            0 -> 117
            1 -> 12
            2 -> 51
            3 -> 36
            4 -> 7
            5 -> 121
            else -> 39
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Chunks are stored in order of appearance, so a chunk's position across both strings is
        // its table index.
        chunks[count++] = String(chars).intern()
        offset += chunkLength
        // If offset is still inside data, the char there is the next chunk's length; once offset
        // reaches the end, the current string is done.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // The second string is decoded with its own first length and key, and lastBlock ends the
        // loop after it.
        if (lastBlock) break
        data = "\u000d)\u0008Y\u00c7\u001f1.\u007f\u000d\u00f8rP;\u00e2=s\u00b0\u00bdY\u00c2\u00c3\u0002WW9\u00a5R\u005c\u0010\u00a4\u0015G\u00ed"
        dataLength = data.length
        chunkLength = '"'.code
        offset = -1
        key = 120
        lastBlock = true
      }
      encryptedStrings = chunks
      // Has the same size as the encoded table, and every entry is null until decryptString fills
      // it.
      decryptedStrings = arrayOfNulls(9)
    }

    private val LOG: Logger = Logger.getInstance(Companion::class.java)
    private const val REPLAY =  1
    /**
     * With REPLAY, this allows ten values to wait behind a slow collector before emit suspends.
     */
    private const val BUFFER_CAPACITY =  10

    /**
     * Read by the _stateFlow initializer, so every tracker starts as NotConnected. The companion
     * is initialized before any instance exists, so this value is set by then.
     */
    private val initialState : ConnectionStateKind = ConnectionStateKind.NotConnected

    // Decodes an entry of the string table on first use and caches it.
    private fun decryptString(id: Int, keyMix: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor the constant form the index. The result must fall
      // inside the nine-entry table, otherwise the array access throws.
      val index = (id xor seed xor 0xfffff5b1.toInt()) and 0xffff
      // An entry is decoded only on its first request; later calls return the cached string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The shift is looked up from the first char's low byte, read before that char itself is
        // decoded.
        val shift = when (chars[0].code and 0xff) {
          0 -> 216
          1 -> 5
          2 -> 123
          3 -> 45
          4 -> 96
          5 -> 139
          6 -> 234
          7 -> 212
          8 -> 226
          9 -> 51
          10 -> 245
          11 -> 147
          12 -> 223
          13 -> 208
          14 -> 74
          15 -> 129
          16 -> 62
          17 -> 86
          18 -> 75
          19 -> 184
          20 -> 53
          21 -> 107
          22 -> 178
          23 -> 225
          24 -> 180
          25 -> 89
          26 -> 125
          27 -> 38
          28 -> 132
          29 -> 253
          30 -> 188
          31 -> 169
          32 -> 17
          33 -> 231
          34 -> 91
          35 -> 64
          36 -> 47
          37 -> 73
          38 -> 215
          39 -> 150
          40 -> 4
          41 -> 59
          42 -> 241
          43 -> 218
          44 -> 42
          45 -> 84
          46 -> 113
          47 -> 156
          48 -> 71
          49 -> 26
          50 -> 219
          51 -> 227
          52 -> 164
          53 -> 57
          54 -> 43
          55 -> 76
          56 -> 206
          57 -> 242
          58 -> 55
          59 -> 173
          60 -> 21
          61 -> 58
          62 -> 198
          63 -> 207
          64 -> 199
          65 -> 148
          66 -> 67
          67 -> 121
          68 -> 131
          69 -> 14
          70 -> 10
          71 -> 118
          72 -> 217
          73 -> 44
          74 -> 182
          75 -> 98
          76 -> 25
          77 -> 124
          78 -> 77
          79 -> 202
          80 -> 108
          81 -> 248
          82 -> 209
          83 -> 24
          84 -> 237
          85 -> 138
          86 -> 101
          87 -> 174
          88 -> 246
          89 -> 154
          90 -> 41
          91 -> 32
          92 -> 222
          93 -> 255
          94 -> 221
          95 -> 16
          96 -> 179
          97 -> 211
          98 -> 28
          99 -> 152
          100 -> 186
          101 -> 60
          102 -> 70
          103 -> 251
          104 -> 165
          105 -> 158
          106 -> 117
          107 -> 126
          108 -> 110
          109 -> 31
          110 -> 49
          111 -> 105
          112 -> 238
          113 -> 190
          114 -> 197
          115 -> 149
          116 -> 19
          117 -> 171
          118 -> 133
          119 -> 233
          120 -> 213
          121 -> 2
          122 -> 48
          123 -> 92
          124 -> 82
          125 -> 8
          126 -> 52
          127 -> 210
          128 -> 90
          129 -> 192
          130 -> 249
          131 -> 87
          132 -> 13
          133 -> 193
          134 -> 83
          135 -> 72
          136 -> 243
          137 -> 79
          138 -> 143
          139 -> 18
          140 -> 114
          141 -> 35
          142 -> 176
          143 -> 65
          144 -> 120
          145 -> 106
          146 -> 201
          147 -> 127
          148 -> 128
          149 -> 115
          150 -> 177
          151 -> 102
          152 -> 61
          153 -> 195
          154 -> 22
          155 -> 224
          156 -> 170
          157 -> 240
          158 -> 122
          159 -> 103
          160 -> 94
          161 -> 33
          162 -> 1
          163 -> 203
          164 -> 189
          165 -> 9
          166 -> 37
          167 -> 232
          168 -> 36
          169 -> 80
          170 -> 130
          171 -> 239
          172 -> 97
          173 -> 162
          174 -> 93
          175 -> 146
          176 -> 159
          177 -> 228
          178 -> 81
          179 -> 104
          180 -> 153
          181 -> 12
          182 -> 95
          183 -> 194
          184 -> 252
          185 -> 66
          186 -> 0
          187 -> 63
          188 -> 29
          189 -> 7
          190 -> 254
          191 -> 151
          192 -> 236
          193 -> 141
          194 -> 6
          195 -> 88
          196 -> 247
          197 -> 235
          198 -> 109
          199 -> 191
          200 -> 15
          201 -> 196
          202 -> 187
          203 -> 116
          204 -> 167
          205 -> 229
          206 -> 166
          207 -> 185
          208 -> 40
          209 -> 175
          210 -> 54
          211 -> 46
          212 -> 3
          213 -> 250
          214 -> 34
          215 -> 99
          216 -> 181
          217 -> 135
          218 -> 119
          219 -> 142
          220 -> 68
          221 -> 204
          222 -> 144
          223 -> 155
          224 -> 23
          225 -> 172
          226 -> 183
          227 -> 214
          228 -> 27
          229 -> 168
          230 -> 244
          231 -> 69
          232 -> 205
          233 -> 137
          234 -> 85
          235 -> 100
          236 -> 30
          237 -> 136
          238 -> 163
          239 -> 50
          240 -> 11
          241 -> 161
          242 -> 111
          243 -> 145
          244 -> 160
          245 -> 140
          246 -> 157
          247 -> 112
          248 -> 78
          249 -> 39
          250 -> 200
          251 -> 230
          252 -> 220
          253 -> 56
          254 -> 134
          else -> 20
        }
        val mixed = keyMix xor seed
        // Takes the low byte of keyMix xor seed, subtracts shift and wraps into 0..255. For
        // example, a low byte of 10 with shift 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of the same mixed value gives the starting key for odd positions,
        // wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by
        // three bits within a byte (1 becomes 32) and XORed with the decoded char, so each char
        // depends on the earlier chars of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The string is interned before caching, so repeated messages share one String instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
