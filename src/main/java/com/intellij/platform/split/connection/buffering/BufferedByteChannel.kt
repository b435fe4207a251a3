package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.Connection
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * A byte channel implementation that offers buffered write. Data written to this
 * channel is stored in the internal queue and may be written to the underlying channel asynchronously.
 * [flushTimeout] allows a constant delay before queued data is written to the underlying channel, for batching purposes.
 * Failures on writing to the channel could be reported on the write() call, however write()
 * call from another thread could re-throw the exception from the previous flush.
 *
 * [BufferedByteChannel] is bound to a [Lifetime]: its flush thread is stopped when the lifetime terminates.
 */
class BufferedByteChannel<T>(private val lifetime: Lifetime,
                             private val channelName: String,
                             private val channel: T,
                             private val flushTimeout: Duration) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  private val error: AtomicReference<Throwable> = AtomicReference()
  override val name = "${decode(350963250, -350960503, 52248628101204L.toInt())}$channelName"

  override fun isOpen(): Boolean = channel.isOpen()

  override fun close() {
    val key = 52970219208549L.toInt()
    LOG.trace { "$name${decode(387528966, -387542476, key)}" }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  override fun write(src: ByteBuffer): Int {
    val key = 108568545564126L.toInt()
    if (!isOpen() || lifetime.isNotAlive) {
      LOG.trace { "$name${decode(362271666, -362281499, key)}${isOpen()}${decode(362271665, 362275966, key)}${lifetime.isAlive}" }
      throw ClosedChannelException()
    }

    val lastError = error.get()
    if (lastError != null) {
      LOG.trace { "$name${decode(362271664, 362254402, key)}" }
      throw lastError
    }

    val size = src.remaining()
    return if (size > 0) {
      val bytes = copyRemaining(src)
      queue.put(ByteBuffer.wrap(bytes))
      LOG.trace { "$name${decode(362271671, 362259244, key)}$size${decode(362271670, 362279090, key)}" }
      size
    } else
      0
  }

  private fun drainAndWrite(firstElement: ByteBuffer? = null) {
    val key = 9106471239150L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    if (firstElement != null)
      buffers.add(firstElement)

    queue.drainTo(buffers)
    if (buffers.isEmpty()) return

    try {
      val array = buffers.toTypedArray()
      LOG.trace {
        val summary = buffers.sumOf { it.remaining() }
        "$name${decode(1140587397, 1140578032, key)}$summary${decode(1140587396, 1140559959, key)}"
      }
      while (buffers.any { it.hasRemaining() })
        channel.write(array)
    }
    catch (e: ClosedByInterruptException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: InterruptedException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: ClosedChannelException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: NeedsWriteException) {
      handleWriteFailure(e, buffers)
    }
    catch (t: Throwable) {
      recordError(t)
      handleWriteFailure(t, buffers)
    }
  }

  private fun scheduleStop(flushThread: Thread) {
    val key = 129205433995950L.toInt()
    LOG.trace { "$name${decode(-67152677, 67154456, key)}" }
    AppExecutorUtil.getAppExecutorService().execute { flushThread.stopThread(this) }
  }

  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 106579312962936L.toInt()
    LOG.warn("$name${decode(-300504308, -300496771, key)}", t)
    if (buffers.any { it.hasRemaining() })
      LOG.warn("$name${decode(-300504305, 300495501, key)}")

    if (!isOpen()) return
    LOG.info("$name${decode(-300504306, 300494607, key)}")
    close()
  }

  private fun recordError(t: Throwable) {
    val key = 106325552683316L.toInt()
    val messageMatches = t.message?.contains(decode(-657711291, -657698411, key), true) ?: false
    if (messageMatches) {
      LOG.warn("$name${decode(-657711292, -657704223, key)}${isOpen()}")
    }
    else {
      LOG.warn("$name${decode(-657711289, 657719141, key)}", t)
      error.set(t)
    }
  }

  private companion object {
    // Key bytes used by decode, indexed by the first character of an encoded entry
    private val keyTable = intArrayOf(
      208, 86, 128, 136, 143, 141, 91, 64, 149, 245,
      52, 244, 87, 80, 35, 153, 113, 139, 195, 107,
      51, 108, 238, 61, 166, 97, 158, 133, 173, 34,
      125, 90, 152, 147, 142, 161, 30, 240, 251, 28,
      22, 202, 41, 63, 198, 236, 187, 73, 221, 20,
      81, 3, 111, 122, 134, 57, 252, 131, 66, 32,
      210, 23, 65, 175, 112, 12, 6, 189, 39, 214,
      229, 151, 140, 49, 84, 172, 114, 96, 120, 144,
      37, 129, 223, 177, 211, 71, 150, 85, 215, 169,
      155, 205, 193, 46, 13, 201, 79, 54, 176, 246,
      170, 5, 130, 126, 45, 118, 248, 183, 243, 209,
      15, 171, 26, 121, 231, 127, 242, 44, 222, 185,
      67, 249, 217, 174, 182, 199, 101, 38, 145, 7,
      206, 137, 163, 60, 25, 232, 157, 95, 168, 98,
      2, 138, 72, 105, 56, 103, 10, 234, 29, 135,
      216, 77, 253, 14, 116, 58, 220, 190, 181, 167,
      11, 47, 82, 9, 8, 40, 226, 247, 179, 78,
      93, 228, 213, 191, 203, 180, 212, 225, 237, 92,
      197, 255, 50, 43, 33, 219, 75, 250, 119, 224,
      196, 99, 165, 194, 18, 17, 21, 110, 19, 200,
      69, 162, 27, 16, 132, 146, 0, 159, 89, 123,
      227, 184, 117, 70, 192, 53, 59, 115, 233, 218,
      235, 207, 241, 154, 94, 68, 109, 230, 102, 100,
      204, 148, 254, 55, 76, 164, 178, 186, 36, 42,
      106, 124, 62, 188, 74, 156, 1, 104, 88, 4,
      48, 83, 31, 160, 239, 24)

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Splits the two length-prefixed blobs into the encoded string table
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 8
      var blobKey = 40
      var offset = -1
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 81
            1 -> 22
            2 -> 14
            3 -> 75
            4 -> 55
            5 -> 88
            else -> 22
          }
          chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        chunkLength = '7'.code
        blobKey = 55
        offset = -1
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Decodes an entry of the string table once and caches the result
    private fun decode(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x4665) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = keyTable[chars[0].code and 0xff]
        val mixed = seed xor key
        var low = (mixed and 0xff) - shift
        if (low < 0) low += 256
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) high += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    private fun runFlushLoop(z: BufferedByteChannel<*>) {
      val key = 93730319921104L.toInt()
      LOG.debug("${decode(1248602530, 1248609024, key)}${z.channelName}${decode(1248602541, -1248623163, key)}")
      try {
        while (true) {
          var lastError = z.error.get()
          if (lastError != null)
            break

          if (Thread.currentThread().isInterrupted)
            break

          LOG.trace { "${z.name}${decode(1248602540, -1248615077, key)}" }
          val elementToWrite = z.queue.poll(1000, TimeUnit.MILLISECONDS)
          LOG.trace { "${z.name}${decode(1248602543, -1248594836, key)}${z.queue.size}" }

          Thread.sleep(z.flushTimeout.toLong(DurationUnit.MILLISECONDS))

          z.drainAndWrite(elementToWrite)
          while (z.queue.isNotEmpty()) {
            lastError = z.error.get()
            if (lastError != null)
              break

            z.drainAndWrite()
          }
        }
      }
      catch (ie: InterruptedException) {
        LOG.debug { "${z.name}${decode(1248602542, 1248594126, key)}" }
      }
      catch (t: Throwable) {
        LOG.error("${z.name}${decode(1248602537, -1248594807, key)}${t.message}", t)
      }
      LOG.debug { "${z.name}${decode(1248602536, -1248605753, key)}" }
    }

    private fun Thread.stopThread(z: BufferedByteChannel<*>) {
      val key = 91296606579582L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        join(500)
        interrupt()
        join(500)
        if (isAlive)
          LOG.warn("${z.name}${decode(-1513247483, -1513231792, key)}")

      }
      catch (t: Throwable) {
        val msg = "${t.javaClass.name} ${t.message}"
        errorLogger.error("${decode(-1513247484, 1513231599, key)}$msg", t)
      }
    }

    private fun onTerminate(z: BufferedByteChannel<*>, thread: Thread) {
      z.scheduleStop(thread)
    }
  }

  init {
    val flushThread = thread(isDaemon = true, priority = Thread.MAX_PRIORITY, name = "${decode(350963253, 350954701, 52248628101204L.toInt())}$channelName") { runFlushLoop(this) }
    lifetime.onTerminationIfAlive { onTerminate(this, flushThread) }
  }
}
