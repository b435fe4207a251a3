/*
 * Wraps an already opened socket channel as a connection whose state others can observe, and
 * tracks that state in a coroutine on the IO dispatcher. The constructor checks that the channel
 * is open, starts logging every state change, and launches the loop, which is tied to the given
 * lifetime. The loop finishes the pending connect, publishes ConnectedState, then polls until the
 * channel stops reporting connected and publishes DisconnectedState; failures become
 * ConnectionError. Reads and writes use the same channel through byteChannel, and shutdown cancels
 * the loop before closing it. Log text comes from a string table built once per class and decoded
 * lazily.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectionError
import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.property.DisconnectedState
import com.intellij.platform.split.connection.property.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * The connection does not open the channel itself: the caller passes in an open channel, which may
 * still be connecting, and its endpoint is used only in the display name.
 */
internal class SocketConnection(
  lifetime: Lifetime,
  endpoint: String,
  private val socketChannel: SocketChannel,
) : Connection {
  /**
   * The name starts with a decoded prefix and ends with the endpoint, and every log line of this
   * class starts with it.
   */
  override val name: String = decodeString(773897843, -773886177, 45918269259741L.toInt()) + endpoint

  /**
   * Holds the current connection state, written only by the connect loop and observed by
   * onStateChanged.
   */
  override val connected: ObservableProperty = ObservableProperty()

  /**
   * The same object as socketChannel, so data traffic and the state loop share one channel and
   * closing either closes both.
   */
  override val byteChannel: ByteChannel = socketChannel

  init {
    // A closed channel is rejected at once, before any listener or coroutine is set up.
    if (!socketChannel.isOpen) {
      throw IllegalArgumentException(name + decodeString(773897844, 773888050, 45918269259741L.toInt()) +
                                     javaClass.simpleName + decodeString(773897845, 773913800, 45918269259741L.toInt()))
    }
    // The listener is registered before the loop is launched, so the loop's first state change is
    // already logged.
    connected.adviseWithPrev(lifetime, ::onStateChanged)
    // Runs connectLoop on Dispatchers.IO under the given lifetime, with a termination timeout read
    // from ConnectionHub, and passes the coroutine's Job to shutdown.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(773897846, -773889754, 45918269259741L.toInt()),
      ConnectionHub.terminationTimeout().get(),
      ::shutdown,
      Dispatchers.IO
    ) {
      connectLoop()
    }
  }

  /**
   * Moves the state from its initial value to ConnectedState and later to DisconnectedState, or to
   * ConnectionError when the connect fails or the channel closes first; cancellation is logged and
   * rethrown, never turned into an error state.
   */
  private suspend fun connectLoop() {
    val retryTimeout = 10.milliseconds
    val pollTimeout = 50.milliseconds

    try {
      LOG.debug { name + decodeString(-102599156, 102613683, 80543419103142L.toInt()) }
      try {
        // runInterruptible lets cancellation interrupt a blocking finishConnect call; an exception
        // here, such as a refused connection, ends the loop without retrying.
        LOG.trace { name + decodeString(-102599165, -102605131, 80543419103142L.toInt()) }
        // The result is not used; the connection state is checked by the loop below.
        runInterruptible { finishConnect() }
      }
      catch (e: Throwable) {
        LOG.warn(name + decodeString(-102599166, 102621022, 80543419103142L.toInt()), e)
        // setIfChanged avoids publishing the same error state twice.
        connected.setIfChanged(ConnectionError(e))
        return
      }
      LOG.trace { name + decodeString(-102599167, 102596825, 80543419103142L.toInt()) }

      // Wait until the pending connection completes or the channel gets closed.
      while (!socketChannel.isConnected && socketChannel.isOpen && !finishConnect()) {
        // Sleeps 10 ms between finishConnect attempts; each attempt returns at once on a
        // non-blocking channel.
        delay(retryTimeout)
      }

      // The wait loop can also end because the channel was closed, for example by shutdown, and
      // that case is reported as an error, not as a connection.
      if (!socketChannel.isOpen) {
        LOG.trace { name + decodeString(-102599168, -102618214, 80543419103142L.toInt()) }
        connected.setIfChanged(ConnectionError(IOException(decodeString(-102599161, 102627969, 80543419103142L.toInt()))))
        return
      }
      LOG.debug { name + decodeString(-102599162, 102620236, 80543419103142L.toInt()) }
      // Published with set rather than setIfChanged, so observers are told about the connection
      // even if an equal state was already held.
      connected.set(ConnectedState)
      LOG.debug { name + decodeString(-102599163, -102608206, 80543419103142L.toInt()) }

      // Poll until the connection is lost; the state is reset even if polling fails.
      try {
        // Checks every 50 ms; the loop ends when the channel no longer reports itself connected,
        // which happens once the channel is closed.
        while (socketChannel.isConnected) {
          delay(pollTimeout)
        }
      }
      catch (e: Throwable) {
        // Also reached when delay throws on cancellation, so observers see DisconnectedState
        // before the exception spreads to the outer handlers.
        LOG.debug { name + decodeString(-102599141, -102618962, 80543419103142L.toInt()) }
        connected.set(DisconnectedState)
        throw e
      }
      LOG.debug { name + decodeString(-102599164, -102617233, 80543419103142L.toInt()) }
      connected.set(DisconnectedState)
      LOG.debug { name + decodeString(-102599142, 102606938, 80543419103142L.toInt()) }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine ends as cancelled; no ConnectionError is set for
      // it.
      LOG.debug { name + decodeString(-102599143, -102605573, 80543419103142L.toInt()) }
      throw e
    }
    catch (e: Throwable) {
      // Any other failure in the whole sequence is logged with its message and becomes a
      // ConnectionError.
      LOG.warn(name + decodeString(-102599144, -102614868, 80543419103142L.toInt()) + e.message, e)
      connected.setIfChanged(ConnectionError(e))
    }
  }

  /**
   * Returns true once the connection is established; the loop relies on it returning false while a
   * non-blocking connect is still pending.
   */
  private fun finishConnect(): Boolean = socketChannel.finishConnect()

  /**
   * previous is empty on the first notification, and it is passed on as null.
   */
  private fun onStateChanged(previous: Maybe<ConnectionState>, current: ConnectionState) {
    LOG.info(describeTransition(previous.asNullable, current))
  }

  /**
   * Receives the job that runs connectLoop.
   */
  private fun shutdown(connectionJob: Job) {
    // The job is cancelled before the channel is closed.
    connectionJob.cancel()

    // Closes the channel only if it is still open; both kinds of cancellation are rethrown and any
    // other close failure is only logged.
    if (socketChannel.isOpen) {
      try {
        socketChannel.close()
      }
      catch (e: ProcessCanceledException) {
        throw e
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        LOG.warn(null, e)
      }
    }
  }

  /**
   * Holds the packed text of the log messages and the cache of decoded entries, shared by all
   * instances.
   */
  private companion object {
    /**
     * Raw entries unpacked in init; slots that no segment fills stay null.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache with the same 24 slots as encodedStrings.
     */
    private val decodedStrings: Array<String?>

    init {
      // Fills the encoded string table from two packed parts, each made of length-prefixed segments.
      val strings = arrayOfNulls<String>(24)
      // Next free slot in strings; it grows by one per segment.
      var count = 0
      var data = "L2\u0018\u000f\u0013s\u00a3\u00c1"
      var dataLength = data.length
      // The first segment of each part has a fixed length, 8 here and 7 in the second part; every
      // later segment is preceded by one char that holds its length.
      var segmentLength = 8
      // Starts at -1 because the increment at the top of the loop moves it to the first char, or
      // past a length prefix.
      var position = -1
      // Base XOR key of the current part; the second part uses its own.
      var key = 13
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position within the segment and is combined
          // with the part key.
          val mask = when (index % 7) {
            0 -> 77
            1 -> 51
            2 -> 49
            3 -> 38
            4 -> 63
            5 -> 95
            else -> 47
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        // Each unpacked segment fills the next slot in order.
        strings[count++] = String(chars).intern()
        position += segmentLength
        // If data is left, the char at position gives the next segment's length and the increment
        // at the top of the loop skips it.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        // Stops after the second part; the first time the data runs out, the loop switches to the
        // second part's data, initial length and key.
        if (secondPart) {
          break
        }
        secondPart = true
        data = "\u0000~TC_?\u00ef\u0001\u0000\u0015\u00c3\u00b7\u00d36\u0060FD\u009e|CJ\u00de\u007b\u00c7\u00c6\u00d2\u0003\u00d1\u00c7\u0083\u0083,\u00cc\u0002-\u007f\u00b8a\u00b2\u00cd\u00a1(\u008f\u0092z\u001a\u001b\u00b7\u00ec6\u0087F\u00b8\u009e\u00e4L\u00be\u00da\u00e35V\u00d8\u00f1w/?\u0088\u00ff\u000c\u0097\u00fe\u00e8p\u0001\u00e9E\u0008B\u0081\u00eb\u00fe\u00c7\u00c4\u000c\u0007\u0016\u009b\u00ba\u00d8\u0097\u0001rh\u0018\u00f9\u0093\u00fa\u00c4m\u0084\u0004\u00ba[\u00dc\u00d4\u0022\u00b5y\u0016\u0000\u0084\u00ef\u00f2\u00ec@\u00fa\u0007]>\u0014\u00fc\u00fe\u00cc\u00b2+\u00f70\u0006\u00cd8\u00e8\u0013m#G\u0000\u005c\u00df\u00fa\u0018\u0094\u00f9\u0098\u00cc\u0009s\u008f=\u00c6N\u0015\u001a\u00815\u00da\u00c2\u00ef\u0087\u008c\u0013Z\u0098A\u00e02\u00f6\u00e8\u008d*X\u0088\u00d6,P\u00f9\u00da7\u00ae+\u00c0<\u00f7\u00e5\u00ef\u00a2\u009a[Q\u00b5\u009f\u008b\u00c5\u00fd\u00a7,\u007d\u00ad:\u008f8\u007bH\u00a7\u000d\u0010p ?\u00f1\u00b9\u00dd\u00d1-\u0019!\u00fd9P\u0097E9\u00f9\u001d\u00c8\u0001\u00ad\u00e3\u00a8\u00f0\u00fc\u00b1\u00b2 \u0006\u009d\u00b8S\u0090s;\u00a0\u000bL\u008b'\u0022\u00d3\u00ad\u00b7!\u00c3\u00c84'\u00d4_\u00b8\u00b8#yB\u0012\u00f1\u000b\u00dctC\u00a8]\u00a5\u00cabs\u000a\u00bdC\u000a\u00det\u0083d\u00de\u00df\u00ec\u0012P\u00d6>?\u00da\u00c27\u00c2y\u0081\u00b72\u007b\u00f7>K\u00f4\u008aY\u00a1\u000bAj\u00c7/\u00e9\u00fbZpI\u0095\u009e1N\u00db&\u0019\u00d5=\u00dd\u00a8\u00b9\u008e\u0080Hy\u00f8\u009c.J6\u0083u\u00b8\u0084r\u00b8,u\u0099\u0087sl\u001cZ\u00b9\u0016\u005c\u009bP\u0007n\u000b\u0018\u00b2\u00ad\u0005\u0082I\u009d\u00b1\u008c\u0017\u009eZu\u0006\u00ady\u0097\u000e\u0006\u00bf\u000cA\u008a\u0060\u00c1\u00f8\u00a8\u00da\u00a3ih\u0088,\u001f\u001b\u00d6\u009f\u00b8\u0091\u000b\u001b!\u00ffV;\u00ffV\u007f\u0024\u00d5\u0090[\u00af\u00d4\u00cfr4\u00deCmZ\u00b1\u00e2\u001d\u008e%P\u001b\u00e2\u0007\u00b75%\u0008\u00f76\u0017\u000bz^e\u00bc\u0097\u00f5\u00e3\u00a0\u001b\u001ba\u00bd\u0093\u008c\u000e\u00c2\u00ac\u00ff)\u0012x\u0060\u0082\u00bb\u00ee\u000e\u0095\u0082\u0006\u0093\u00dd\u00fe_qz\u0019\u0005\u00f6\u00d6\u00fa\u001d*3\u00aa\u0004D\u009e\u00ef\u00dc\u00ffE@\u0093t!\u00e3\u0083\u00c8\u009aH\u0080-:\u00d2z%\u0084\u0005\u007f\u00d0"
        dataLength = data.length
        segmentLength = 7
        position = -1
        key = 65
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Decodes a string table entry on first use and caches the result.
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The three arguments are XORed with a constant and masked to 16 bits to pick the table
      // slot.
      val index = (id xor salt xor 0x1ad) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first char's low byte selects an offset from a fixed 256-entry table; it is part of
        // the entry and gets decoded along with the rest.
        val offset = when (chars[0].code and 0xff) {
          0 -> 192; 1 -> 235; 2 -> 103; 3 -> 226; 4 -> 91; 5 -> 60; 6 -> 253; 7 -> 51
          8 -> 95; 9 -> 217; 10 -> 195; 11 -> 249; 12 -> 223; 13 -> 155; 14 -> 171; 15 -> 33
          16 -> 205; 17 -> 163; 18 -> 104; 19 -> 4; 20 -> 72; 21 -> 86; 22 -> 7; 23 -> 219
          24 -> 14; 25 -> 228; 26 -> 6; 27 -> 177; 28 -> 255; 29 -> 159; 30 -> 81; 31 -> 252
          32 -> 139; 33 -> 211; 34 -> 174; 35 -> 144; 36 -> 73; 37 -> 148; 38 -> 238; 39 -> 180
          40 -> 207; 41 -> 197; 42 -> 234; 43 -> 191; 44 -> 56; 45 -> 162; 46 -> 128; 47 -> 112
          48 -> 76; 49 -> 168; 50 -> 169; 51 -> 57; 52 -> 19; 53 -> 93; 54 -> 244; 55 -> 142
          56 -> 216; 57 -> 254; 58 -> 44; 59 -> 130; 60 -> 206; 61 -> 10; 62 -> 134; 63 -> 165
          64 -> 75; 65 -> 43; 66 -> 156; 67 -> 90; 68 -> 97; 69 -> 22; 70 -> 119; 71 -> 64
          72 -> 2; 73 -> 140; 74 -> 25; 75 -> 117; 76 -> 109; 77 -> 115; 78 -> 167; 79 -> 8
          80 -> 193; 81 -> 0; 82 -> 31; 83 -> 11; 84 -> 220; 85 -> 186; 86 -> 154; 87 -> 24
          88 -> 227; 89 -> 185; 90 -> 224; 91 -> 98; 92 -> 150; 93 -> 41; 94 -> 166; 95 -> 209
          96 -> 1; 97 -> 184; 98 -> 204; 99 -> 229; 100 -> 183; 101 -> 77; 102 -> 189; 103 -> 89
          104 -> 94; 105 -> 178; 106 -> 158; 107 -> 250; 108 -> 87; 109 -> 225; 110 -> 42; 111 -> 74
          112 -> 149; 113 -> 113; 114 -> 170; 115 -> 221; 116 -> 196; 117 -> 82; 118 -> 27; 119 -> 127
          120 -> 194; 121 -> 102; 122 -> 247; 123 -> 29; 124 -> 172; 125 -> 47; 126 -> 120; 127 -> 123
          128 -> 173; 129 -> 46; 130 -> 35; 131 -> 208; 132 -> 107; 133 -> 3; 134 -> 100; 135 -> 129
          136 -> 34; 137 -> 45; 138 -> 108; 139 -> 136; 140 -> 20; 141 -> 65; 142 -> 243; 143 -> 160
          144 -> 188; 145 -> 96; 146 -> 23; 147 -> 203; 148 -> 233; 149 -> 176; 150 -> 122; 151 -> 55
          152 -> 181; 153 -> 164; 154 -> 202; 155 -> 21; 156 -> 53; 157 -> 59; 158 -> 248; 159 -> 85
          160 -> 152; 161 -> 218; 162 -> 132; 163 -> 161; 164 -> 133; 165 -> 5; 166 -> 135; 167 -> 28
          168 -> 151; 169 -> 222; 170 -> 18; 171 -> 246; 172 -> 106; 173 -> 79; 174 -> 71; 175 -> 61
          176 -> 116; 177 -> 245; 178 -> 215; 179 -> 138; 180 -> 236; 181 -> 114; 182 -> 83; 183 -> 230
          184 -> 240; 185 -> 110; 186 -> 190; 187 -> 146; 188 -> 126; 189 -> 231; 190 -> 187; 191 -> 124
          192 -> 15; 193 -> 241; 194 -> 92; 195 -> 17; 196 -> 88; 197 -> 141; 198 -> 78; 199 -> 199
          200 -> 52; 201 -> 9; 202 -> 50; 203 -> 198; 204 -> 137; 205 -> 66; 206 -> 157; 207 -> 38
          208 -> 210; 209 -> 232; 210 -> 201; 211 -> 32; 212 -> 30; 213 -> 68; 214 -> 200; 215 -> 237
          216 -> 118; 217 -> 121; 218 -> 12; 219 -> 16; 220 -> 13; 221 -> 239; 222 -> 36; 223 -> 111
          224 -> 175; 225 -> 84; 226 -> 125; 227 -> 145; 228 -> 101; 229 -> 131; 230 -> 67; 231 -> 69
          232 -> 105; 233 -> 179; 234 -> 99; 235 -> 49; 236 -> 147; 237 -> 251; 238 -> 70; 239 -> 153
          240 -> 80; 241 -> 214; 242 -> 48; 243 -> 37; 244 -> 213; 245 -> 62; 246 -> 58; 247 -> 63
          248 -> 182; 249 -> 26; 250 -> 143; 251 -> 212; 252 -> 40; 253 -> 54; 254 -> 242
          else -> 39
        }
        // Only the low two bytes of seed XOR salt are used: the low byte seeds the key for even
        // positions and the next byte the key for odd ones.
        val mixed = seed xor salt
        // Subtracting the offset and adding 256 when negative keeps the key in 0..255; a byte of
        // 10 with offset 60 gives -50 + 256 = 206.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, so each key depends only on the chars
        // at positions of its own parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 bits within one byte and then XORed with the char just
            // decoded, so each char's key depends on every earlier char of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with arguments that reach the same slot return this cached string without
        // decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
