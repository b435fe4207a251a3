/*
 * Wraps a gathering byte channel so that writes are copied into an in-memory queue, and a daemon
 * thread flushes them to the underlying channel in batches; reads pass straight through. write()
 * checks that the channel is open, the lifetime is alive and no flush error is stored, then
 * enqueues a private copy of the caller's bytes. The flush thread is started at construction. It
 * polls the queue, sleeps for flushTimeout, drains everything queued and issues gathering writes
 * until every buffer is empty. A flush failure closes the channel, and an unexpected one is also
 * stored in `error`, which makes later writes rethrow it and ends the loop. When the lifetime
 * terminates, stopping the thread is handed to the application executor.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.Connection
import com.intellij.platform.split.connection.socket.LOG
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
  /**
   * Unbounded, so put() never waits for capacity. Each element is a copy owned by this class, so
   * callers may reuse their source buffers at once.
   */
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Only recordError sets this, and nothing clears it. Once set, every write() rethrows the same
   * instance and the flush loop stops at its next check.
   */
  private val error: AtomicReference<Throwable> = AtomicReference()
  /**
   * Prefix for every log line this instance writes: a string-table entry followed by channelName.
   */
  override val name = "${decode(350963250, -350960503, 52248628101204L.toInt())}$channelName"

  override fun isOpen(): Boolean = channel.isOpen()

  /**
   * Only the underlying channel is closed here, and the flush thread keeps running. A flush that
   * runs afterwards fails with a closed-channel error that is logged but not stored, while write()
   * already rejects calls because isOpen() is false.
   */
  override fun close() {
    val key = 52970219208549L.toInt()
    LOG.trace { "$name${decode(387528966, -387542476, key)}" }
    channel.close()
  }

  /**
   * Reads bypass the queue entirely, so read and write ordering is independent.
   */
  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  /**
   * Returns the number of bytes accepted into the queue, not the number written to the channel.
   * For example, a buffer with position 10 and limit 30 queues 20 bytes and returns 20, even if
   * the later flush fails.
   */
  override fun write(src: ByteBuffer): Int {
    val key = 108568545564126L.toInt()
    // This check comes before the stored-error check, so a closed channel reports
    // ClosedChannelException even when an earlier flush error exists.
    if (!isOpen() || lifetime.isNotAlive) {
      LOG.trace { "$name${decode(362271666, -362281499, key)}${isOpen()}${decode(362271665, 362275966, key)}${lifetime.isAlive}" }
      throw ClosedChannelException()
    }

    // The Throwable was recorded on the flush thread, so a writer on any thread may receive a
    // failure caused by another thread's data.
    val lastError = error.get()
    if (lastError != null) {
      LOG.trace { "$name${decode(362271664, 362254402, key)}" }
      throw lastError
    }

    // An empty source queues nothing and returns 0, so the flush thread never receives empty
    // buffers from write().
    val size = src.remaining()
    return if (size > 0) {
      val bytes = copyRemaining(src)
      queue.put(ByteBuffer.wrap(bytes))
      LOG.trace { "$name${decode(362271671, 362259244, key)}$size${decode(362271670, 362279090, key)}" }
      size
    } else
      0
  }

  /**
   * firstElement is the head already removed by poll(). Adding it before drainTo keeps FIFO order.
   * With a null argument and an empty queue, the method returns without touching the channel.
   */
  private fun drainAndWrite(firstElement: ByteBuffer? = null) {
    val key = 9106471239150L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    if (firstElement != null)
      buffers.add(firstElement)

    queue.drainTo(buffers)
    if (buffers.isEmpty()) return

    try {
      // The array holds the same buffer objects as the list, so the positions advanced by write()
      // are what the hasRemaining() check below sees.
      val array = buffers.toTypedArray()
      LOG.trace {
        val summary = buffers.sumOf { it.remaining() }
        "$name${decode(1140587397, 1140578032, key)}$summary${decode(1140587396, 1140559959, key)}"
      }
      // A gathering write may be partial, so it repeats until every buffer is drained. For
      // example, with three 100-byte buffers and a first call that writes 150, the first buffer is
      // empty, the second has 50 left, and the loop calls write again.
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

  /**
   * Stopping can block for up to about one second of joins, so it runs on the shared executor
   * instead of the thread that terminates the lifetime.
   */
  private fun scheduleStop(flushThread: Thread) {
    val key = 129205433995950L.toInt()
    LOG.trace { "$name${decode(-67152677, 67154456, key)}" }
    AppExecutorUtil.getAppExecutorService().execute { flushThread.stopThread(this) }
  }

  /**
   * Buffers that still have bytes left are lost, because they were already removed from the queue.
   * Closing the channel afterwards makes later writes fail fast instead of queueing data that can
   * never be sent.
   */
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 106579312962936L.toInt()
    LOG.warn("$name${decode(-300504308, -300496771, key)}", t)
    if (buffers.any { it.hasRemaining() })
      LOG.warn("$name${decode(-300504305, 300495501, key)}")

    if (!isOpen()) return
    LOG.info("$name${decode(-300504306, 300494607, key)}")
    close()
  }

  /**
   * A failure whose message contains a particular table entry, compared case-insensitively, is
   * only logged with the open state and is not stored. Any other failure is stored and so ends the
   * flush loop.
   */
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

  /**
   * Holds the shared string tables and the flush-thread routines. These take the channel as a
   * parameter rather than using an instance receiver.
   */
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

    /**
     * Parallel 32-slot arrays: encoded entries and their lazily filled decoded forms, indexed by
     * the same slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Splits the two length-prefixed blobs into the encoded string table
      val strings = arrayOfNulls<String>(32)
      // Entries are read in order from two blobs. Each chunk after a blob's first is preceded by
      // one char that gives its length, and offset starts at -1 so that the increment at the top
      // of the loop skips that length char.
      var count = 0
      var blob = "\u00f0\u00eaTW\u0081H\u0094\u009e"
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
          // The per-position mask cycles with period 7 and is combined with the current blob's key
          // before each char is xored.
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
        // Ends after the second blob is used up. The first blob's end instead switches to the
        // second blob below.
        if (lastBlob) break
        blob = "\u00ef\u00f5KH\u009eW\u008b\u0081\u00b2\u00e7\u00cb\u001e\u005c'\u00c5\u0024\u0088\u0019\u00f3\u0006\u009a\u008e\u0093\u00e1\u00ef\u00de\u00d8?U'\u009ay\u00b1\u000a\u00d2\u000f\u009a\u00d1\u00ce\u00d8\u00fc\u00ff\u00d1?\u000az\u00a3j\u0090\u0003\u00d2P\u00c7\u00e8\u00dd\u0008\u00ef\u00f5KH\u009eW\u008b\u0081\u0011#\u00ba\u00fd\u00b2Wng\u001e\u0000\u00bd\u0014\u00fei\u00dd\u0060q\u0010\u0010)\u00d9+\u00f1\u00f1\u00e3\u000e\u00bbL\u0082\u008c\u00da\u001c\u00fdJ\u0018\u0008\u00ef\u00f5KH\u009eW\u008b\u0081\u000bh\u0082\u00afl\u00ac%\u00d4\u00bdt1\u00f5\u0008\u00ef\u00f5KH\u009eW\u008b\u0081\u0008\u00ef\u00f5KH\u009eW\u008b\u0081-]#\u001fjh\u00e9\u0091\u00ca\u00ed\u00d0\u00e1\u0007\u008a1\u0092\u0002\u007d\u00a5\u00c3\u008e\u00ba^|v\u00b7\u007b\u00f17\u005ch2;j\u00a4\u00aa\u00d0\u00b5..\u00b5.\u00fa\u008dJ\u00b0\u0010G\u00df\u00d8\u00ee\u00bb\u001c\u0088\u00a8\u0083\u00c1\u00a9\u00ba\u00d5\u00e1\u0010\u00bc'P,\u00be\u0095Q\u00da\u0001\u009b\u00d4?\u00ab\u008c\u000a\u00f5f\u00ed\u0082\u00b69\u0094U[\u000dU\u00b3\u00e0Px:+\u00e7\u00b9\u00ed>\u00c6\u0004\u0002\u00e7\u00ab\u00087\u00e5B\u00de\u00c1\u0097\u00a6\u0090\u0006\u00b7\u00a9^7\u00df\u008f\u000a[U\u0094\u00a4E<\u00a4\u0098\u00b2e\u0006\u00deOs\u00ebz\u0014\u001ew\u0014\u0015\u009d\u00f09>\u0010FE\u001f\u00ac\u0080Y\u00d3\u00f1\u001d\u00d5\u00b9KZjN\u00e5<\u00f6\u00fc\u00affz\u000e)\u0094\u00da\u009c\u008c;\u00916\u0098v\u0088\u00c8\u00d0\u00bd\u0017tY-\u00f4\u00ce\u008c\u00e3\u0000\u0090h\u0000\u00861\u0001\u00e5\u0015\u00d6n\u0014\u00ea\u00e6J\u00f5)g.Q\u00fd\u009f\u00b8\u00bcu\u00fb\u0017\u00b8\u0080]\u007dN\u00a1\u001f\u00aa\u000b\u005c\u00c0B\u0024rT\u008075W\u00f5\u00ef\u00ae\u00fb\u00ef\u00f13\u00f8\u00b2v\u00e2\u0090\u000b\u000f\u00c1q7\u00een\u0015\u0095\u00eaI\u0024%\u00e0K\u00e4p\u00a0U\u00dc~\u00d6Z\u0010\u008b\u009b\u00b9d~\u00e6\u00d2Q\u00f1jY\u008e\u001e4\u0082\u00f3[[\u00ed^\u00b2\u00e7\u00db\u001e\u00e023h\u00d0\u00b9\u001d\u00b6>\u0011\u0015\u00ab\u00be\u00a4\u00f4N\u00e9\u00b2p\u0082\u008c\u00db'\u00e1<w\u00dc\u00aaa\u00f9\u0092\u00f1\u00f0\u008a\u009d\u00cb\u0004\u00d5]O\u0016\u0090?I\u0087\u00eaT \u00d8h\u000a\u0095\u00be\u00e7\u000fc\u00d2b\u0090\u00d8\u00cf39\u00ed G;C\u009eA\u0008<\u001d\u0022\u0087\u00eb)\u00050\u000f\u0022\u00f5\u00f4\u0016\u0080\u0015\u00ebR3g\u009c\u00936\u00cfa\u0015wFPb\u00ca\u008a\u00c4\u008ejz\u00cd9c\u00a8K\u00eb&h\u0084\u00cc\u00b9\u0018[Q\u0085:H5\u009b\u0010\u007f\u00bc9Be~m\u00fa\u009e\u008fOX\u0084/\u008e\u008e\u001bTKdyt]\u001c\u001d\u008f\u001d'v\u00a6\u00f7\u001a8\u0097~P\u00ca\u00e3\u001e/\u008d\u00ee\u00d8\u0082\u0015@\u00aa\u00e6E\u0024\u00da\u0016\u00ed\u00ce\u0003\u000f\u00b5\u00a3\u008f\u00b20\u008e\u008e\u00daI\u007b#=5I\u00b6\u00d1\u00a4\u00a8\u0022\u0001\u00fd\u00f0\u0098\u00a3\u009f\u0092z\u00ea\u009b\u001e\u0015\u00a9\u00fe\u0092\u00a3Z!!\u00a7\u00b8\u00bb\u0086\u00f8\u00bahW\u001eN\u00bcjE\u0098_\u0022C\u00c2pH\u00f6\u007bL\u00d9\u009d\u0082cw\u00d1b\u00dc\u00c7+cc\u00ad\u00c8\u00cd\u00d4"
        length = blob.length
        // The second blob's first chunk length is fixed here rather than read from a prefix char.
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
      // The slot must land in 0..31; any other index, seed and key combination fails with an array
      // index error.
      val slot = (index xor key xor 0x4665) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The starting key shift is chosen from keyTable by the low byte of the first encoded
        // char.
        val shift = keyTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low and high bytes of seed xor key, each reduced by shift, wrap into 0..255.
        var low = (mixed and 0xff) - shift
        if (low < 0) low += 256
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) high += 256
        // Even positions use the low key byte and odd positions the high one. After each char,
        // that key byte is rotated right by 3 within 8 bits and mixed with the decoded char, so
        // every output char depends on the ones before it.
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

    private fun runFlushLoop(bufferedChannel: BufferedByteChannel<*>) {
      val key = 93730319921104L.toInt()
      LOG.debug("${decode(1248602530, 1248609024, key)}${bufferedChannel.channelName}${decode(1248602541, -1248623163, key)}")
      try {
        while (true) {
          // Checked on every pass so that a stored failure stops flushing without waiting for a
          // new element.
          var lastError = bufferedChannel.error.get()
          if (lastError != null)
            break

          // Set by stopThread; this check lets an idle loop exit even if the interrupt arrived
          // outside poll or sleep.
          if (Thread.currentThread().isInterrupted)
            break

          LOG.trace { "${bufferedChannel.name}${decode(1248602540, -1248615077, key)}" }
          // The one-second timeout returns null when idle, so the checks above run at least about
          // once per second.
          val elementToWrite = bufferedChannel.queue.poll(1000, TimeUnit.MILLISECONDS)
          LOG.trace { "${bufferedChannel.name}${decode(1248602543, -1248594836, key)}${bufferedChannel.queue.size}" }

          // The sleep runs even after a null poll, giving writers time to add more buffers so they
          // go out in one gathering write. An idle pass therefore lasts about one second plus
          // flushTimeout.
          Thread.sleep(bufferedChannel.flushTimeout.toLong(DurationUnit.MILLISECONDS))

          bufferedChannel.drainAndWrite(elementToWrite)
          // Keeps draining while writers add more data, and stops early if a flush stored an
          // error.
          while (bufferedChannel.queue.isNotEmpty()) {
            lastError = bufferedChannel.error.get()
            if (lastError != null)
              break

            bufferedChannel.drainAndWrite()
          }
        }
      }
      catch (ie: InterruptedException) {
        LOG.debug { "${bufferedChannel.name}${decode(1248602542, 1248594126, key)}" }
      }
      catch (t: Throwable) {
        LOG.error("${bufferedChannel.name}${decode(1248602537, -1248594807, key)}${t.message}", t)
      }
      LOG.debug { "${bufferedChannel.name}${decode(1248602536, -1248605753, key)}" }
    }

    /**
     * Waits up to 500 ms for the loop to end by itself, then interrupts it and waits up to 500 ms
     * more, warning if the thread is still alive.
     */
    private fun Thread.stopThread(bufferedChannel: BufferedByteChannel<*>) {
      val key = 91296606579582L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        join(500)
        interrupt()
        join(500)
        if (isAlive)
          LOG.warn("${bufferedChannel.name}${decode(-1513247483, -1513231792, key)}")

      }
      catch (t: Throwable) {
        val msg = "${t.javaClass.name} ${t.message}"
        errorLogger.error("${decode(-1513247484, 1513231599, key)}$msg", t)
      }
    }

    private fun onTerminate(bufferedChannel: BufferedByteChannel<*>, thread: Thread) {
      bufferedChannel.scheduleStop(thread)
    }
  }

  /**
   * Must stay after the property initializers, because the new thread reads queue and error as
   * soon as it starts. As a daemon thread, it does not keep the JVM alive.
   */
  init {
    val flushThread = thread(isDaemon = true, priority = Thread.MAX_PRIORITY, name = "${decode(350963253, 350954701, 52248628101204L.toInt())}$channelName") { runFlushLoop(this) }
    // The stop handler is registered only while the lifetime is alive.
    lifetime.onTerminationIfAlive { onTerminate(this, flushThread) }
  }
}
