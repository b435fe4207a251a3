/*
 * Relays frames on a split connection until the coroutine scope stops, the channel closes or a
 * read yields null, and then shuts the connection down. The run extension reads each frame with
 * readFrame and hands it to sendFrame. Every exit path, including each caught exception type, logs
 * and then falls through to cleanup. Cleanup closes the underlying channel and then the outgoing
 * frame and error channels. Log texts come from the companion's decode, which reads tables that
 * its init block fills once.
 */
package com.intellij.platform.split.connection.buffering

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Wraps one connection. run must be called as an extension on a CoroutineScope, because that
 * scope's isActive is what ends the loop.
 */
internal class ConnectionCloser(private val connection: SplitChannelConnection) {
  suspend fun CoroutineScope.run() {
    // Converted with toInt, so only its low 32 bits reach decode. The same value is passed to
    // every decode call below.
    val key = 133619705151394L
    SplitChannelConnection.LOG.info(
      connection.name + decode(1022477070 - (-1515).toChar().code, -1022346000 + -(-9775).toChar().code, key.toInt())
    )
    try {
      // Both scope activity and channel openness are checked on each pass, so a channel closed
      // elsewhere ends the loop without an exception.
      while (isActive) {
        if (!connection.channel.isOpen) {
          break
        }
        val frame = connection.readFrame()
        // A null frame ends relaying normally and goes straight to cleanup, and no error is sent.
        if (frame == null) {
          SplitChannelConnection.LOG.info(
            connection.name + decode(1022477070 - (-1514).toChar().code, 1022346000 + (-6528).toChar().code, key.toInt())
          )
          break
        }
        connection.sendFrame(frame)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is caught here and not rethrown, so the cleanup below still runs after the
      // scope is cancelled.
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1517).toChar().code, -1022346000 + -(-1127).toChar().code, key.toInt())
      )
    }
    catch (e: ClosedByInterruptException) {
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1516).toChar().code, -1022477070 - -(-11533).toChar().code, key.toInt())
      )
    }
    catch (e: InterruptedException) {
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1519).toChar().code, -1022346000 + -(-7887).toChar().code, key.toInt())
      )
    }
    catch (e: ClosedChannelException) {
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1518).toChar().code, -1022346000 + -(-14612).toChar().code, key.toInt())
      )
    }
    catch (e: NeedsReadException) {
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1521).toChar().code, 1022346000 + (-11718).toChar().code, key.toInt())
      )
    }
    catch (e: Throwable) {
      // Any other failure is logged with its message. A null message is appended as the text
      // "null".
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1520).toChar().code, 1022346000 + (-14766).toChar().code, key.toInt()) +
        e.message
      )
      // Errors without a message, or whose message matches the ignored marker, are not reported further
      if (e.message?.contains(decode(1022477070 - (-1507).toChar().code, -1022477070 - -(-13402).toChar().code, key.toInt())) == false) {
        // IOExceptions are kept out of the error log. Every other type is logged as an error with
        // its stack trace.
        when (e) {
          is IOException -> {}
          else -> {
            SplitChannelConnection.LOG.error(
              connection.name + decode(1022477070 - (-1506).toChar().code, 1022346000 + (-9088).toChar().code, key.toInt()) +
              e.message, e)
          }
        }
        SplitChannelConnection.LOG.info(connection.name + decode(1022477070 - (-1509).toChar().code, 1022477070 - (-2368).toChar().code, key.toInt()) + e.message)
        // Passes the failure on through the connection. This is reached only when the message is
        // non-null and lacks the marker.
        connection.sendError(e)
      }
    }

    // Each close sits in its own try with an ignored catch, so a failure while closing one channel
    // still lets the next two close.
    try {
      SplitChannelConnection.LOG.info(
        connection.name + decode(1022477070 - (-1508).toChar().code, -1022346000 + -(-2812).toChar().code, key.toInt()) +
        connection.channel.hashCode() + decode(1022477070 - (-1511).toChar().code, 1022346000 + (-1005).toChar().code, key.toInt()) + connection.channel.isOpen)
      connection.channel.close()
    }
    catch (ignore: Throwable) {
    }

    try {
      SplitChannelConnection.LOG.info(connection.name + decode(1022477070 - (-1510).toChar().code, -1022346000 + -(-5689).toChar().code, key.toInt()))
      connection.outgoingFrames.channel.close()
    }
    catch (ignore: Throwable) {
    }

    try {
      SplitChannelConnection.LOG.info(connection.name + decode(1022477070 - (-1513).toChar().code, -1022477070 - -(-5365).toChar().code, key.toInt()))
      connection.outgoingErrors.channel.close()
    }
    catch (ignore: Throwable) {
    }
  }

  // Encoded string constants, unpacked once and decoded lazily on first use
  private companion object {
    /**
     * Seven values, chosen by character position j % 7 and mixed with the key in unpack.
     */
    private val SALT = intArrayOf(49, 20, 22, 120, 42, 11, 40)

    /**
     * Looked up by the low byte of an entry's first character, and subtracted from both starting
     * keys in decode.
     */
    private val SEEDS = intArrayOf(
      204, 162, 146, 99, 74, 157, 121, 136, 163, 46,
      111, 158, 47, 161, 218, 20, 144, 147, 191, 61,
      235, 21, 50, 248, 131, 133, 38, 135, 172, 95,
      75, 254, 83, 230, 209, 70, 68, 114, 97, 194,
      10, 91, 221, 142, 78, 23, 22, 86, 34, 219,
      212, 214, 105, 32, 71, 60, 80, 193, 26, 82,
      8, 4, 192, 145, 49, 15, 138, 104, 234, 153,
      155, 103, 203, 231, 189, 16, 58, 176, 14, 28,
      207, 123, 251, 179, 195, 72, 53, 12, 169, 178,
      52, 166, 59, 134, 3, 79, 206, 89, 241, 13,
      198, 132, 165, 186, 197, 171, 139, 222, 54, 44,
      246, 149, 224, 116, 30, 249, 69, 88, 107, 101,
      232, 2, 100, 140, 228, 56, 24, 41, 143, 5,
      217, 220, 108, 173, 87, 62, 84, 98, 31, 250,
      122, 168, 187, 137, 185, 67, 236, 244, 117, 11,
      156, 200, 188, 233, 183, 223, 226, 93, 102, 202,
      253, 247, 27, 150, 127, 216, 170, 252, 51, 39,
      229, 181, 190, 126, 81, 238, 239, 215, 128, 115,
      243, 29, 160, 245, 90, 174, 85, 129, 120, 210,
      65, 227, 9, 63, 19, 35, 154, 77, 125, 42,
      213, 148, 208, 64, 33, 177, 0, 112, 240, 201,
      242, 36, 113, 175, 211, 124, 152, 37, 18, 141,
      167, 7, 43, 205, 182, 119, 96, 151, 130, 109,
      199, 6, 57, 106, 184, 48, 55, 76, 17, 225,
      45, 164, 94, 237, 118, 1, 255, 92, 73, 159,
      180, 196, 110, 40, 25, 66
    )

    /**
     * unpack writes entries in order and decode reads them by index. Both arrays have 16 slots, so
     * every unpacked segment and every decoded index must fit.
     */
    private val ENCODED = arrayOfNulls<String>(16)
    private val DECODED = arrayOfNulls<String>(16)

    /**
     * Runs after the property initializers above, because companion members initialize in textual
     * order, so SALT and ENCODED exist before unpack uses them. The second call starts at the
     * count returned by the first and appends its entries after those.
     */
    init {
      val count = unpack(":\u00ed\u00b2\u00ae\u00a3\u007d\u00c3\u00b0\u0093\u00f2@\u008e\u00bd\u00afQ\u00fe\u0024\u007f\u00b2\u00a6[L\u0004\u0005\u00ba[\u00e5\u0010\u009b\u00cc\u00f1:!=rAI\u0060\u0010\u00ba\u00c2\u0087.\u001f_\u008d\u001e\u00ac4\u00f6e\u0001\u00c1\u001f\u0016\u00c3\u00fe\u00a4\u009c3\u00b9\u00a2\u0086\u008f\u0085\u00b7\u00b3\u0011\u00bb\u0086\u00b6G\u008c1\u0090\u001b\u00ad\u0012@_\u00ff\u0088\u001c\u00ce\u00ee\u00e6\u00f3\u00fcBC\u000b\u00cfK=\u00desB\u0085\u000av\u008b7e", '+'.code, 94, 0)
      unpack("\u0082\u00af\u007b6F\u007b\u00f5n\u000d,Q\u007b\u00c8m\u0084\u00d4d\u0080\u00ef\u0015\u00eb\u007f\u00af/\u000d\u000aA|\u00ad<G|bC\u00e1?\u0008\u0097\u0093\u0097\u00f2=\u00cd\u00aa\u00a6\u009a?|SsI\u001dv\u0019\u00e5\u00e0\u0095\u00a1\u008f5BG\u00b8\u0016\u00f5\u00c0#a\u00906q\u00c38\u00a5\u00d5tBa\u00a8\u0011\u0090 w\u00a2\u00c5\u0097\u0091O\u000f\u00e8R\u00fc\u00baa\u00b5.+\u00bc\u0091\u008d[\u00b2#F\u001du\u00dd\u00e4v\u00f2\u00b5\u0096*\u001a%'S\u00cf\u00a9\u00d0\u0088'\u0010W\u00e3\u001a\u0082\u00a1R\u00a93\u00c1|f\u00a8g\u00eb\u00e1GK\u00e6\u009c2\u00f8W\u00d6\u00bceu\u00cf)\u008f\u0018+\u000bN\u00a2\u00e0\u00e9!<\u0097f\u00022\u00a2D\u00c9\u00f1\u00cd\u0024\u00d6\u009dG\u00fb\u00fc\u00bb\u000f\u00f2\u0093\u00c9\u0005ZR\u000b\u00c4\u0011AB\u00caH\u00d3\u007b\u001e\u000b\u00c7Q\u00b6+\u0002\u00096\u00ad\u00f7\u00ba\u0086\u00a1\u00e42\u007bW@\u00a0\u00dds\u00fd\u0099\u00a9\u000f\u00c0\u0015m\u00f7H0;\u008b]\u008c\u00ae\u00d2\u0005\u000e \u00d3\u00f9F5U\u00fc\u00adIi\u00074\u007d\u00ce\u00bb\u0000\u008e\u00e8D\u00d0\u00c3w\u00d9.\u00d5\u0018\u00ac\u0060[\u00db\u000bb>W\u0010\u00e6\u00c2>\u00b57\u0010\u007f3\u00dc\u00b7\u00aa^\u001d9\u0087\u0010/\u00aa\u0089\u00b5\u00e5\u0005\u0009\u000fiZ\u00cb\u00e3[\u0099\u0060\u009d\u0017tm\u00bd|\u0086'\u0098\u0016;\u00e8 \u0002\u00de\u0084,\u00e9\u007daZ\u00a8<&n\u0017\u00f4\u0095\u00adc\u0084\u00c4\u00d8j3g!\u00f3\u00fe\u00ba(.\u00fd\u009aJ\u00a7<\u00a1,", '3'.code, 10, count)
    }

    /**
     * Splits data into length-prefixed segments. The first segment's length is firstLength, and
     * after each segment the next character gives the following length. For example, with
     * firstLength 3 the segment is chars 0..2, data[3] holds the next length, and the next segment
     * starts at 4. Returns the next free ENCODED index.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        var j = 0
        // The do-while runs at least once, so a zero-length segment would index an empty array.
        // Each length must therefore be at least one.
        do {
          // Each char is XORed with the key and a salt value. For example, j = 8 uses SALT[1].
          chars[j] = (chars[j].code xor (key xor SALT[j % 7])).toChar()
          j++
        } while (j < chars.size)
        ENCODED[index++] = String(chars).intern()
        position += length
        // Stops when no length character follows the segment just stored.
        if (position >= data.length) {
          return index
        }
        length = data[position].code
      }
    }

    private fun decode(id: Int, mask: Int, key: Int): String {
      // Maps the id to a slot by XOR with the key and a constant, keeping the low 16 bits. The
      // result must be below 16.
      val index = (id xor key xor 0xffffb75b.toInt()) and 0xffff
      // Results are cached, so each slot is decoded at most once and later calls return the same
      // interned string.
      DECODED[index]?.let { return it }
      val chars = ENCODED[index]!!.toCharArray()
      val seed = SEEDS[chars[0].code and 0xff]
      val mixed = mask xor key
      // The two starting keys come from the low byte and the second byte of mask xor key. The seed
      // is subtracted from each, and the result is wrapped into 0..255. For example, 10 - 30 = -20
      // becomes 236.
      var even = (mixed and 0xff) - seed
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - seed
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions use separate running keys. After each char, its key is rotated
      // right by 3 within 8 bits and XORed with the new char. For example, a key of 1 rotates to
      // 32.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      DECODED[index] = result
      return result
    }
  }
}
