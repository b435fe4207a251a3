package com.intellij.platform.split.connection.buffering

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

internal class ConnectionCloser(private val connection: SplitChannelConnection) {
  suspend fun CoroutineScope.run() {
    val key = 133619705151394L
    SplitChannelConnection.log.info(
      connection.name + decode(1022477070 - (-1515).toChar().code, -1022346000 + -(-9775).toChar().code, key.toInt())
    )
    try {
      while (isActive) {
        if (!connection.channel.isOpen) {
          break
        }
        val frame = connection.readFrameOf()
        if (frame == null) {
          SplitChannelConnection.log.info(
            connection.name + decode(1022477070 - (-1514).toChar().code, 1022346000 + (-6528).toChar().code, key.toInt())
          )
          break
        }
        connection.sendFrameOf(frame)
      }
    }
    catch (e: CancellationException) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1517).toChar().code, -1022346000 + -(-1127).toChar().code, key.toInt())
      )
    }
    catch (e: ClosedByInterruptException) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1516).toChar().code, -1022477070 - -(-11533).toChar().code, key.toInt())
      )
    }
    catch (e: InterruptedException) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1519).toChar().code, -1022346000 + -(-7887).toChar().code, key.toInt())
      )
    }
    catch (e: ClosedChannelException) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1518).toChar().code, -1022346000 + -(-14612).toChar().code, key.toInt())
      )
    }
    catch (e: NeedsReadException) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1521).toChar().code, 1022346000 + (-11718).toChar().code, key.toInt())
      )
    }
    catch (e: Throwable) {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1520).toChar().code, 1022346000 + (-14766).toChar().code, key.toInt()) +
        e.message
      )
      // Errors without a message, or whose message matches the ignored marker, are not reported further
      if (e.message?.contains(decode(1022477070 - (-1507).toChar().code, -1022477070 - -(-13402).toChar().code, key.toInt())) == false) {
        when (e) {
          is IOException -> {}
          else -> {
            SplitChannelConnection.log.error(
              connection.name + decode(1022477070 - (-1506).toChar().code, 1022346000 + (-9088).toChar().code, key.toInt()) +
              e.message, e)
          }
        }
        SplitChannelConnection.log.info(connection.name + decode(1022477070 - (-1509).toChar().code, 1022477070 - (-2368).toChar().code, key.toInt()) + e.message)
        connection.sendErrorOf(e)
      }
    }

    try {
      SplitChannelConnection.log.info(
        connection.name + decode(1022477070 - (-1508).toChar().code, -1022346000 + -(-2812).toChar().code, key.toInt()) +
        connection.channel.hashCode() + decode(1022477070 - (-1511).toChar().code, 1022346000 + (-1005).toChar().code, key.toInt()) + connection.channel.isOpen + "")
      connection.channel.close()
    }
    catch (ignore: Throwable) {
    }

    try {
      SplitChannelConnection.log.info(connection.name + decode(1022477070 - (-1510).toChar().code, -1022346000 + -(-5689).toChar().code, key.toInt()))
      connection.outgoing.buffer.close()
    }
    catch (ignore: Throwable) {
    }

    try {
      SplitChannelConnection.log.info(connection.name + decode(1022477070 - (-1513).toChar().code, -1022477070 - -(-5365).toChar().code, key.toInt()))
      connection.errors.buffer.close()
    }
    catch (ignore: Throwable) {
    }
  }

  // Encoded string constants, unpacked once and decoded lazily on first use
  private companion object {
    private val SALT = intArrayOf(49, 20, 22, 120, 42, 11, 40)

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

    private val ENCODED = arrayOfNulls<String>(16)
    private val DECODED = arrayOfNulls<String>(16)

    init {
      val count = unpack("", '+'.code, 94, 0)
      unpack("", '3'.code, 10, count)
    }

    private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (key xor SALT[j % 7])).toChar()
          j++
        } while (j < chars.size)
        ENCODED[index++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return index
        }
        length = data[position].code
      }
    }

    private fun decode(id: Int, mask: Int, key: Int): String {
      val index = (id xor key xor 0xffffb75b.toInt()) and 0xffff
      DECODED[index]?.let { return it }
      val chars = ENCODED[index]!!.toCharArray()
      val seed = SEEDS[chars[0].code and 0xff]
      val mixed = mask xor key
      var even = (mixed and 0xff) - seed
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - seed
      if (odd < 0) {
        odd += 256
      }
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
