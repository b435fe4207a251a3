package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.settings.ConnectionHub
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

internal class SocketConnection(
  lifetime: Lifetime,
  endpoint: String,
  private val socketChannel: SocketChannel,
) : Connection {
  override val name: String = decodeString(773897843, -773886177, 45918269259741L.toInt()) + endpoint + ""

  override val connected: ObservableProperty = ObservableProperty()

  override val byteChannel: ByteChannel = socketChannel

  init {
    if (!socketChannel.isOpen) {
      throw IllegalArgumentException(name + decodeString(773897844, 773888050, 45918269259741L.toInt()) +
                                     javaClass.simpleName + decodeString(773897845, 773913800, 45918269259741L.toInt()))
    }
    connected.adviseWithPrev(lifetime, ::onStateChanged)
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(773897846, -773889754, 45918269259741L.toInt()),
      ConnectionHub.terminationTimeout().get(),
      ::shutdown,
      Dispatchers.IO
    ) {
      connectLoop()
    }
  }

  private suspend fun connectLoop() {
    val retryTimeout = 10.milliseconds
    val pollTimeout = 50.milliseconds

    try {
      LOG.debug { name + decodeString(-102599156, 102613683, 80543419103142L.toInt()) }
      try {
        LOG.trace { name + decodeString(-102599165, -102605131, 80543419103142L.toInt()) }
        // The result is not used; the connection state is checked by the loop below.
        runInterruptible { finishConnect() }
      }
      catch (e: Throwable) {
        LOG.warn(name + decodeString(-102599166, 102621022, 80543419103142L.toInt()), e)
        connected.setIfChanged(ConnectionError(e))
        return
      }
      LOG.trace { name + decodeString(-102599167, 102596825, 80543419103142L.toInt()) }

      // Wait until the pending connection completes or the channel gets closed.
      while (!socketChannel.isConnected && socketChannel.isOpen) {
        delay(retryTimeout)
      }

      if (!socketChannel.isOpen) {
        LOG.trace { name + decodeString(-102599168, -102618214, 80543419103142L.toInt()) }
        connected.setIfChanged(ConnectionError(IOException(decodeString(-102599161, 102627969, 80543419103142L.toInt()))))
        return
      }
      LOG.debug { name + decodeString(-102599162, 102620236, 80543419103142L.toInt()) }
      connected.set(ConnectedState)
      LOG.debug { name + decodeString(-102599163, -102608206, 80543419103142L.toInt()) }

      // Poll until the connection is lost; the state is reset even if polling fails.
      try {
        while (socketChannel.isConnected) {
          delay(pollTimeout)
        }
      }
      catch (e: Throwable) {
        LOG.debug { name + decodeString(-102599141, -102618962, 80543419103142L.toInt()) }
        connected.set(DisconnectedState)
        throw e
      }
      LOG.debug { name + decodeString(-102599164, -102617233, 80543419103142L.toInt()) }
      connected.set(DisconnectedState)
      LOG.debug { name + decodeString(-102599142, 102606938, 80543419103142L.toInt()) }
    }
    catch (e: CancellationException) {
      LOG.debug { name + decodeString(-102599143, -102605573, 80543419103142L.toInt()) }
      throw e
    }
    catch (e: Throwable) {
      LOG.warn(name + decodeString(-102599144, -102614868, 80543419103142L.toInt()) + e.message, e)
      connected.setIfChanged(ConnectionError(e))
    }
  }

  private fun finishConnect(): Boolean = socketChannel.finishConnect()

  private fun onStateChanged(previous: Maybe<ConnectionState>, current: ConnectionState) {
    LOG.info(describeTransition(previous.asNullable, current))
  }

  private fun shutdown(connectionJob: Job) {
    connectionJob.cancel()

    if (socketChannel.isOpen) {
      val logger = LOG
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
        logger.warn(null, e)
      }
    }
  }

  private companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Fills the encoded string table from two packed parts, each made of length-prefixed segments.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 8
      var position = -1
      var key = 13
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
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
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (secondPart) {
          break
        }
        secondPart = true
        data = ""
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
      val index = (id xor salt xor 0x1ad) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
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
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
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
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
