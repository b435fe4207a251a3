/*
 * Keeps an ordered stream of numbered data frames over a switchable client session, so that frames
 * the peer has not confirmed can be replayed after the session changes. Outgoing data frames go
 * through sendFrame into an unlimited channel. A lifetime-bound IO coroutine drains that channel,
 * stores each frame in a pending queue, and sends it when a transport is set; ack and resend
 * frames go straight to the protocol and are not stored. Incoming data frames pass through
 * acknowledgeOrDrop, which trims the pending queue by the peer's confirmation number and tracks
 * the highest number received in sequence. setTransport must come before any send or receive, and
 * after a switch sendToProtocol exchanges resume frames and replays the unconfirmed frames while
 * holding sendLock, so new frames cannot interleave.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.DataFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.ResendFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeRequestFrame
import com.intellij.platform.split.connection.transport.buffering.frames.ResumeResponseFrame
import com.intellij.platform.split.connection.socket.Connection
import com.intellij.platform.split.connection.socket.FrameProtocol
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * Of its members only name is marked override; the lifetime bounds the drain coroutine started in
 * init.
 */
class FrameChannel(
  lifetime: Lifetime,
  name: String,
  isLocal: Boolean,
) : Connection {

  /**
   * Prefixes the given name with a decoded constant; toInt keeps only the low 32 bits of the Long
   * key, as it does for the keys in the methods below.
   */
  override val name: String = "${decrypt(-2112324120 + 39822, 2112324120 - 35389, 82912160967204L.toInt())}$name"

  /**
   * Source of outgoing frame ids, bumped once per sendBytes call, so the first id handed out is 1.
   */
  private val idCounter = AtomicInteger(1)
  /**
   * Highest frame number accepted by checkSequence, where 0 means nothing has been received yet;
   * sendBytes and the resume request both pass its current value on.
   */
  private val sequence = AtomicInteger(0)
  /**
   * Data frames stored but not yet confirmed by the peer, oldest first; only the drain loop adds
   * to it, and only dropConfirmedFrames removes from its head.
   */
  private val pendingFrames: LinkedBlockingQueue<DataFrame> = LinkedBlockingQueue()
  /**
   * Running sum of frame.size() over pendingFrames, kept in step by enqueueFrame and pollFrame and
   * exposed as pendingBytes.
   */
  private val bufferedBytes = AtomicLong(0)

  /** Direction marker used in log messages. */
  private val label = if (isLocal) "" else ""

  /**
   * Unlimited capacity means trySend in offerFrame never fails for lack of room, so sendFrame
   * never suspends; it can fail only once the channel is closed.
   */
  private val outbox: Channel<DataFrame> = Channel(Channel.UNLIMITED)

  /**
   * Current session used by every protocol call; it is null before setTransport and after reset,
   * and then requireTransport throws.
   */
  private val transport = AtomicReference<ClientSession?>(null)

  /** Held while pending frames are replayed. */
  private val sendLock = Mutex()

  /**
   * Set together with transport, and cleared by sendToProtocol only when a full replay finishes on
   * the same session it started with.
   */
  private val lastTransport = AtomicReference<ClientSession?>(null)

  /**
   * Runs the drain loop on Dispatchers.IO for the lifetime; the close lambda closes the outbox,
   * which ends the for loop after the frames already queued are taken.
   */
  init {
    val key = 82912160967204L.toInt()
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decrypt(-2112324120 + 39823, 2112324120 - 39755, key),
      ConnectionHub.terminationTimeout().value,
      { outbox.close() },
      Dispatchers.IO,
    ) {
      for (frame in outbox) {
        // Storing and sending under sendLock keeps a new frame out while sendToProtocol is
        // replaying, so frames leave in queue order. A frame is stored even with no transport, so
        // a later replay can still send it.
        sendLock.withLock {
          enqueueFrame(frame)
          if (transport.get() != null) {
            sendFrameTo(frame)
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException naming the channel when no session is set; every protocol access
   * goes through here.
   */
  private fun requireTransport(): ClientSession {
    val key = 106295373613466L.toInt()
    return transport.get() ?: throw IllegalStateException("$name${decrypt(772002300 - 5934, -772002300 + 20118, key)}")
  }

  private fun requireProtocol(): FrameProtocol {
    return requireTransport().protocol()
  }

  val pendingBytes: Long
    /** Total size of the frames kept for replay after a transport switch. */
    get() = bufferedBytes.get()


  /**
   * Removes from the head every confirmed frame, up to and including the one numbered
   * remoteFrameConfirmedNumber, and stops at the first newer frame. Example: pending 3,4,5,6 with
   * confirmation 5 removes 3 and 4 (each traced), then removes 5 and stops, leaving 6.
   * Confirmation 2 removes nothing because 3 is already newer. An empty queue returns at once.
   */
  private fun dropConfirmedFrames(remoteFrameConfirmedNumber: Int) {
    val key = 138428780757684L.toInt()
    while (!pendingFrames.isEmpty()) {
      val nextFrame = peekFrame()
      val frameNumber = nextFrame.number()

      if (frameNumber < remoteFrameConfirmedNumber) {
        FrameLog.logger().takeIf { it.isTraceEnabled }
          ?.trace("$name${decrypt(-1984793010 - 17493, 1984793010 + 24271, key)}$label${decrypt(-1984793010 - 17542, -1984793010 - 13928, key)}$remoteFrameConfirmedNumber${decrypt(-1984793010 - 17541, -1984793010 - 5603, key)}$frameNumber${decrypt(-1984793010 - 17491, 1984793010 + 16476, key)}$remoteFrameConfirmedNumber")
        pollFrame()
        continue
      }

      // The exact match is the last frame covered by the confirmation, so the loop stops after
      // removing it.
      if (frameNumber == remoteFrameConfirmedNumber) {
        pollFrame()
        break
      }

      // A newer head means this confirmation covers nothing still queued; it is traced and the
      // queue is kept.
      if (frameNumber > remoteFrameConfirmedNumber) {
        FrameLog.logger().takeIf { it.isTraceEnabled }
          ?.trace("$name${decrypt(-1984793010 - 17493, 1984793010 + 24271, key)}$label${decrypt(-1984793010 - 17540, 1984793010 - 1614, key)}$remoteFrameConfirmedNumber${decrypt(-1984793010 - 17539, -1984793010 - 1125, key)}$frameNumber${decrypt(-1984793010 - 17491, 1984793010 + 16476, key)}$remoteFrameConfirmedNumber")
        break
      }
    }
  }

  /**
   * The queue has no capacity bound, so offer always succeeds and the byte count grows by exactly
   * this frame's size.
   */
  private fun enqueueFrame(frame: DataFrame) {
    val key = 9933527599503L.toInt()
    FrameLog.logger().takeIf { it.isTraceEnabled }?.trace("$name${decrypt(731763810 - 6515, -731763810 + 16640, key)}$frame")
    pendingFrames.offer(frame)
    bufferedBytes.addAndGet(frame.size().toLong())
  }

  /**
   * Only called after an isEmpty check, so poll returns a frame; subtracting its size keeps
   * bufferedBytes equal to the queued total.
   */
  private fun pollFrame(): DataFrame {
    val frame = pendingFrames.poll()
    bufferedBytes.addAndGet(-(frame.size().toLong()))
    return frame
  }

  private fun peekFrame(): DataFrame {
    return pendingFrames.peek()
  }

  /**
   * Records the new session in both references without touching pending frames or counters;
   * resuming on it is left to sendToProtocol.
   */
  fun setTransport(transportInfo: ClientSession) {
    lastTransport.set(transportInfo)
    transport.set(transportInfo)

  }

  /**
   * Wraps raw bytes in a DataFrame with the next id and the current sequence value, and routes it
   * through sendFrame so it is stored for replay.
   */
  fun sendBytes(bytes: ByteArray) {
    val seq = sequence.get()
    sendFrame(DataFrame(idCounter.getAndIncrement(), seq, bytes))
  }

  /**
   * Dispatches by frame type: data frames go to the outbox and are stored for replay, ack and
   * resend frames go straight to an open protocol and are never stored, and any other type is only
   * logged as an error.
   */
  fun sendFrame(frame: Frame) {
    val key = 72243619157828L.toInt()
    when (frame) {
      is AckFrame -> handleAck(frame)
      is DataFrame -> acceptFrame(frame)
      is ResendFrame -> resendIfNeeded(frame)
      else -> FrameLog.logger().error(
        "${decrypt(2025686850 + 40154, 2025686850 + 45919, key)}${AckFrame::class.simpleName}" +
        "${decrypt(2025686850 + 40155, -2025686850 - 52886, key)}${DataFrame::class.simpleName}" +
        "${decrypt(2025686850 + 40156, -2025686850 - 47103, key)}$frame" +
        decrypt(2025686850 + 40157, 2025686850 + 58740, key)
      )
    }
  }

  /** Forwards a resend request while the protocol is open. */
  private fun resendIfNeeded(frame: ResendFrame) {
    // Throws IllegalStateException when no session is set; when the protocol is closed, the resend
    // request is dropped without a log entry.
    if (requireTransport().protocol().isOpen())
      sendFrameTo(frame)
  }

  /**
   * Same rule as resendIfNeeded: an ack is sent only on an open protocol and is otherwise dropped,
   * never kept for replay.
   */
  private fun handleAck(frame: AckFrame) {
    val key = 48705991220472L.toInt()
    if (requireTransport().protocol().isOpen()) {
      FrameLog.logger().takeIf { it.isTraceEnabled }
        ?.trace("$name${decrypt(-1062060210 - 20394, 1062060210 + 35141, key)}$label${decrypt(-1062060210 - 20393, -1062060210 - 45568, key)}$frame")
      sendFrameTo(frame)
    }
  }

  private fun acceptFrame(frame: DataFrame) {
    offerFrame(frame)
  }

  /**
   * Suspends on the current protocol for the next frame. Failures other than coroutine
   * cancellation are logged as warnings, every failure is traced, and all are rethrown unchanged;
   * a missing session shows up here as the IllegalStateException from requireTransport.
   */
  suspend fun receiveFrame(): AckFrame {
    val key = 115593576088427L.toInt()
    FrameLog.logger().takeIf { it.isTraceEnabled }
      ?.trace("$name${decrypt(1173731850 - 18901, 1173731850 - 23456, key)}${transport.get()?.name}")
    val frame = try {
      try {
        requireProtocol().receive()
      } catch (t: Throwable) {
        if (t !is CancellationException) {
          FrameLog.logger().warn(t)
        }
        throw t
      }
    } catch (t: Throwable) {
      FrameLog.logger().takeIf { it.isTraceEnabled }?.trace("$name${decrypt(1173731850 - 18911, -1173731850 + 29775, key)}")
      throw t
    }
    FrameLog.logger().takeIf { it.isTraceEnabled }?.trace("$name${decrypt(1173731850 - 18902, 1173731850 - 29758, key)}")
    return frame
  }

  /** Drops the frames it confirms and returns true if the frame is newer than the last received one */
  fun acknowledgeOrDrop(frame: DataFrame): Boolean {
    val key = 92128760367442L.toInt()
    FrameLog.logger().takeIf { it.isTraceEnabled }
      ?.trace("$name${decrypt(-1711905270 + 37895, -1711905270 + 10372, key)}$label${decrypt(-1711905270 + 37900, 1711905270 - 35873, key)}$frame")
    // Confirmations are applied before the sequence check, so pending frames are trimmed even when
    // the incoming frame is itself rejected as old.
    acknowledgeFrame(frame)
    val ok = checkSequence(frame)
    FrameLog.logger().takeIf { it.isTraceEnabled }?.trace("$name${decrypt(-1711905270 + 37901, -1711905270 + 26018, key)}$ok")
    return ok
  }

  /**
   * Detaches both sessions only; pending frames, bufferedBytes and the id and sequence counters
   * keep their values.
   */
  fun reset() {
    FrameLog.logger().info("$name${decrypt(709875120 + 18151, -709875120 - 29945, 139873490038737L.toInt())}")
    clearTransports()
  }


  private fun offerFrame(frame: DataFrame) {
    // Hands the frame to the drain coroutine instead of sending it on the caller's thread.
    trySendFrame(outbox.trySend(frame))
  }

  /**
   * Returns on success; a failed result that carries a cause rethrows that cause, and one without
   * a cause is ignored.
   */
  private fun trySendFrame(result: ChannelResult<Unit>) {
    if (result.isSuccess)
      return
    result.exceptionOrNull()?.let { cause ->
      throw cause
    }
  }

  /** Sends a frame through the current protocol; I/O failures are logged and dropped. */
  private fun sendFrameTo(frame: Frame) {
    val key = 74326332371549L.toInt()
    FrameLog.logger().takeIf { it.isTraceEnabled }
      ?.trace("$name${decrypt(-1923321180 + 3702, -1923321180 + 23919, key)}$label${decrypt(-1923321180 + 3697, -1923321180 + 14838, key)}$frame")
    // I/O failures, including ClosedChannelException, are logged and swallowed so the drain loop
    // and replay keep running, and a data frame that failed this way stays in pendingFrames.
    // Anything else, such as the missing-session IllegalStateException, is logged as an error and
    // rethrown.
    try {
      requireProtocol().send(frame)
    } catch (t: Throwable) {
      if (t is ClosedChannelException || t is IOException) {
        FrameLog.logger().warn("$name${decrypt(-1923321180 + 3696, 1923321180 - 16161, key)}${t.message}", t)
        FrameLog.logger().warn("$name${decrypt(-1923321180 + 3699, -1923321180 + 25933, key)}")
        return
      }
      FrameLog.logger().error("$name${decrypt(-1923321180 + 3698, -1923321180 + 15826, key)}${t.message}")
      throw t
    }
  }

  /**
   * Uses the confirmation number carried by an incoming data frame to release the local frames the
   * peer has received.
   */
  private fun acknowledgeFrame(frame: DataFrame) {
    val key = 121869710469149L.toInt()
    FrameLog.logger().takeIf { it.isTraceEnabled }?.trace("${decrypt(-13500210 + 55939, 13500210 - 56083, key)}$frame")
    dropConfirmedFrames(frame.confirmedNumber())
  }

  /**
   * Accepts any frame numbered above sequence and warns when the number skips ahead; frames at or
   * below sequence are rejected. With sequence 4, frame 5 is accepted silently and sets 5. Frame 7
   * warns about the gap, is accepted and sets 7. Frame 3 warns about the gap and again as old,
   * returns false, and leaves sequence at 4.
   */
  private fun checkSequence(frame: DataFrame): Boolean {
    val key = 73170284613085L.toInt()
    if ((sequence.get() + 1) != frame.number()) {
      FrameLog.logger().warn("$name${decrypt(-1221703470 - 51778, 1221703470 + 61626, key)}$label${decrypt(-1221703470 - 51775, -1221703470 - 57093, key)}${sequence.get() + 1}${decrypt(-1221703470 - 51776, 1221703470 + 52793, key)}${frame.number()}")
    }
    if (sequence.get() < frame.number()) {
      FrameLog.logger().takeIf { it.isTraceEnabled }
        ?.trace("$name${decrypt(-1221703470 - 51749, -1221703470 - 62509, key)}${sequence.get()}${decrypt(-1221703470 - 51750, -1221834540 + 64400, key)}${frame.number()}")
      sequence.set(frame.number())
      return true
    }
    FrameLog.logger().warn("$name${decrypt(-1221703470 - 51747, -1221703470 - 64787, key)}${sequence.get()}${decrypt(-1221703470 - 51748, -1221834540 + 50946, key)}${frame.number()}${decrypt(-1221703470 - 51753, 1221834540 - 64947, key)}")
    return false
  }

  /** Resumes on a switched transport: exchanges confirmation numbers, then replays the pending frames */
  suspend fun sendToProtocol(originalTransport: ClientSession) {
    val key = 16154250972360L.toInt()
    FrameLog.logger().info("$name${decrypt(-878955420 - 13479, -878955420 - 14083, key)}${pendingFrames.size}")
    // The request carries the highest number received here, and the reply's confirmation number
    // then trims the local queue so that only frames not yet confirmed are replayed.
    sendFrame(ResumeRequestFrame.create(sequence.get()))
    val response = receiveFrame()
    // check throws IllegalStateException if the first reply is any other frame type; the queue is
    // then left untouched.
    check(response is ResumeResponseFrame) { "${decrypt(-878955420 - 13478, 878955420 + 30518, key)}$response" }
    FrameLog.logger().debug { "$name${decrypt(-878955420 - 13477, 878955420 + 14189, key)}${response.confirmedNumber()}" }
    dropConfirmedFrames(response.confirmedNumber())
    // Holding sendLock blocks the drain loop for the whole replay, so frames sent meanwhile are
    // stored behind the replayed ones rather than interleaved with them.
    sendLock.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        FrameLog.logger().debug {
          "$name${decrypt(-878955420 - 13492, 878955420 + 13748, key)}${index + 1}${decrypt(-878955420 - 13491, 878955420 + 44219, key)}$label${decrypt(-878955420 - 13490, -878955420 - 41411, key)}$frame"
        }
        // stop replaying once the transport changed again or the coroutine was cancelled
        if (transport.get() != originalTransport || !coroutineContext.isActive) {
          // This return leaves sendToProtocol itself and releases the lock, but skips the
          // compareAndExchange below, so an interrupted replay leaves lastTransport set.
          return
        }
        // A failing send is logged and the loop goes on to the next frame instead of aborting the
        // replay; the frame stays queued.
        runCatching { sendFrameTo(frame) }.getOrLogException(FrameLog.logger())
      }
      // Clears lastTransport only if it still holds the session this replay started on, so a
      // session set meanwhile is not wiped.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  private fun clearTransports() {
    transport.set(null)
    lastTransport.set(null)
  }


  companion object {
    /**
     * Per-position masks for unpack, cycled every seven characters.
     */
    private val POSITION_MASKS = intArrayOf(55, 73, 75, 52, 80, 85, 94)

    /**
     * Table with 256 entries, indexed by the low byte of a packed string's first character;
     * decrypt subtracts the chosen entry from both starting keys.
     */
    private val OFFSETS = intArrayOf(
      91, 221, 87, 89, 213, 24, 212, 37, 30, 115, 145, 73, 209, 1, 137, 225,
      229, 103, 117, 140, 101, 135, 80, 200, 71, 203, 211, 149, 232, 63, 46, 106,
      179, 52, 4, 12, 9, 186, 120, 226, 216, 162, 222, 206, 94, 40, 74, 196,
      77, 252, 25, 255, 18, 148, 204, 191, 205, 178, 104, 27, 193, 66, 109, 44,
      228, 41, 218, 14, 241, 195, 155, 69, 97, 51, 130, 250, 242, 31, 146, 75,
      183, 49, 237, 150, 58, 141, 136, 92, 16, 185, 10, 235, 127, 90, 61, 227,
      70, 238, 230, 223, 3, 180, 126, 6, 234, 240, 96, 60, 174, 21, 160, 64,
      131, 164, 123, 35, 36, 184, 34, 167, 153, 251, 165, 152, 166, 28, 220, 118,
      170, 81, 83, 111, 139, 29, 158, 246, 105, 254, 144, 128, 233, 72, 159, 187,
      13, 189, 99, 19, 182, 125, 224, 56, 110, 53, 0, 239, 32, 253, 82, 217,
      161, 86, 2, 62, 192, 243, 85, 7, 84, 55, 38, 26, 214, 171, 67, 54,
      33, 231, 122, 124, 133, 42, 129, 197, 210, 8, 79, 248, 201, 39, 59, 5,
      168, 156, 17, 15, 114, 138, 11, 236, 169, 172, 121, 22, 108, 244, 202, 95,
      142, 116, 76, 57, 68, 107, 48, 23, 88, 181, 176, 208, 20, 102, 50, 43,
      112, 177, 78, 132, 157, 249, 190, 194, 100, 113, 247, 147, 245, 215, 163, 98,
      188, 134, 199, 47, 65, 151, 93, 45, 173, 198, 219, 207, 119, 154, 143, 175,
    )

    /**
     * Raw segments filled by the companion init, 51 slots indexed by decrypt.
     */
    private val packedStrings = arrayOfNulls<String>(51)
    /**
     * Decoded results, parallel to packedStrings, so later calls for the same slot return the
     * stored string.
     */
    private val decodedStrings = arrayOfNulls<String>(51)

    /**
     * Fills packedStrings in order: the first call writes from slot 0 and returns the next free
     * slot, and the second call continues there with its own first length and key. The first input
     * is exactly 8 characters long, so it yields one segment and returns 1.
     */
    init {
      val count = unpack("\u001e\u0060\u0098\u00e7\u00dc\u00d99P", 8, 88, packedStrings, 0)
      unpack("\u007f\u0001\u00f9\u0086\u00bd\u00b8X12\u000d\u00d3\u00a6q\u00fb\u00d3\u009c|~\u0018_\u00c6\u0003\u00fc\u0013\u007bEd\u0087q\u0013(\u008f\u0092a\u0097\u00c4\u00d6@\u0018\u00e7\u001d9\u001e\u0015@\u00bb\u00feb\u0095\u00f2\u00b3^\u001c.\u001b\u00b0\u0090\u008f\u00e3a93\u0089\u00ea\u0012\u0001\u007f\u0001\u007f\u0001\u007f \u00d6\u008b\u00f3\u00a9\u00e0\u00eaKc\u009fA\u0019\u0081\u00b8\u00b1\u00c5\u0082\u00eb\u00ee\u0007\u009a\u0099\u0082F/\u0097\u007b-8\u009b\u00f1^\u00d4\u0004\u0010P\u00e7\u00ab\u0006t\u0022\u00f3\u000c\u00a6\u00ee\u000a\u008f2\u000f\u000f\u00ec\u00c8\u0006\u007d\u0004\u00fc\u000d\u001e ~F\u009b\u00a8\u00f3\u0010\u00c12\u00d1&\u00d1\u0008\u0094\u00c1\u00eem11DX!H[\u00ed\u000c\u00f5\u000d\u00ab\u008e\u008f\u00dd\u00dfJ\u0015\u0080\u00cb\u0088\u00e1D\u00d0\u0014x\u00edz\u00d3\u001a\u00c6\u00dc\u00ac\u00cb\u007b\u00c6\u009a\u00fe\u0011\u001cSq6\u00a5mA\u000fh\u00bb\u0087T\u0016\u0096\u008a\u001f\u00ca\u001a\u0003.\u0096\u0005\u00d4LU\u00e3\u00aa\u0084\u008cG\u001d\u00fd\u008cE\u009d\u008a\u000c4\u00cf.3\u00bd4\u00b8\u0001\u007f\u0001\u007f\u000f\u008b:\u00de\u0003\u00da\u00ccx\u00ce\u007d\u0096)[i\u00c4\u008d\u0007e\u00deI\u0013_\u0087\u005c&\u000f\u00f6\u001e\u00b7\u00e2\u0099|\u00d2\u00fau\u0010\u0016\u008a'\u0084\u00b3r]\u0089\u00dc:tg\u0007Zm@\u00c4b\u00cc\u00b8\u00b4Z\u0024\u00bc\u001c\u0095\u00c4\u001c\u00fe\u00cec\u009b\u0004\u0012\u00a3\u00242\u00fd\u000d\u00f2\u00ec\u00af:;\u00d7\u00e7\u0022g\u0095=\u0010\u00c7s\u00d3U\u007f\u0013\u00c1Z\u00dc,\u00d2\u0009c\u000f:\u00d4g>\u00cb\u0089\u00d1\u00fbB-G\u00022M\u001e\u0013\u00ad\u00df\u00f7\u00af\u009eu\u00d6\u0011\u00ea\u00cc,\u009f\u009eX\u00af\u0017\u00b3\u0006\u009a\u00abU\u000c\u00d1NK\u00bfp:-1I\u007b\u00db\u000f\u00e5\u0096\u00a88\u00c5+\u00fe\u00edD<Z3\u0018\u00dceFK\u0081s\u00a0\u00ee\u00cdZ\u005c\u0002\u0081\u0097\u00a6\u0099\u0086<\u00f4Z\u00f6\u00f5\u00ae\u00fd\u00c9\u00a7\u00f7y.z\u0004\u00f3*<\u00bfq7(\u000a\u00ca+Y\u009d\u00f2e\u00d2\u0095t\u00ad\u00b4\u00b2\u009a\u00cd\u00d2k\u00ee27\u00bdaCtM/\u00b7\u007fQ;@v\u00edv\u00c9M\u00cc\u0022\u00d3\u00b5\u00cb\u00d47\u0083B\u000fQ\u00fc\u00a8]\u00fbb\u0011\u0086Z\u0082D.+8\u00b2\u00d5\u00b1W#\u0089\u00be\u0009\u008d\u00a8\u00cb\u00d6\u0001/(8\u000d\u00eb\u000e<\u00b3\u00ec)\u00e8\u001f\u001a\u00ef\u00d8|\u00c9;j\u00c2;c\u00d6z\u0004^F\u00ba\u00e3De\u00f1\u0003\u00f1\u001bJ;\u00d7F#U\u00b7\u000eA\u00ac\u00d1\u00bf\u009e\u00a0\u00d8\u00c8+\u00cc\u00d9\u009f*M\u001d\u00de\u001bf!\u0087U\u0080\u009c&\u00e6\u00e8G\u0084\u001d\u000c\u00a3\u001a\u00e9\u00818\u00a3\u00d2\u00f3\u00a3\u00dd\u0084G+\u008d\u000a\u00a1\u00c3M*\u00f3!m\u00f5\u008c\u0093\u0022\u0009\u00f1\u008bk\u00d1\u00ec\u0082\u0009\u00dc\u00b1\u001b\u00fb\u00e4X\u00d3\u00df/9L\u00bc\u0008E\u00b5\u00f7\u005c\u0003\u0007F\u00dfn\u00fdd^s\u0008\u008faxy\u00e3\u00b3\u001e\u0008\u0012\u001f\u009d\u0098\u00f8\u000bVv\u00e4f\u00e7\u00eb\u009a\u00ef\u00b5\u0018\u0095\u0091m,\u0011\u0085\u00d0\u00fc\u0081\u0022\u00c4t\u00edO\u00f4l\u0091\u00c3\u0092\u00a55^lP\u005c\u00db)\u001bTH\u00b1So/\u001f\u00f6i\u00d9\u00e1\u009b#-1I\u00baKg\u0001 \u0002un\u00bf\u00f7\u0087\u00de\u00ed\u00ae\u0087\u00d2\u00e8\u00d6\u0018\u00e5\u00ef\u00b1\u001e\u00aaOP\u00d3\u00e4\u00d9n\u00da1\u00f8k\u00c8!\u00b8\u001e\u0004.<\u0087\u00ef\u0081\u00c7\u000d\u0084\u00b8\u00d8Q2\u00aa\u001d\u00e0I\u00bb\u00ebr\u00fd\u0086B\u0087\u0081\u000f\u00d4\u00f2\u00bd6\u0013\u00d7\u0008FC\u00a3\u0000!\u001b\u009c\u00e8\u00b3\u00b9V+\u0082\u00a8\u00cb\u00f6\u00b4\u0015\u00f7\u00b1\u000f\u0097\u0018s\u00d6\u00a8\u00ff\u00e7\u00ecv\u009a\u0002\u00f3_7\u00b9\u00fbT\u0099\u0002\u0016\u0007\u0001\u007f%\u00e8*\u00ff\u00e0n6L\u00aci\u0022\u0000(\u00ac\u00ab\u00dc1\u0001|\u00a3\u00ab\u00b0\u00a0A\u00f6\u0003\u0015D\u0022@\u00b9_\u00fe\u0014;\u0091@Z\u0008~O\u00b3\u00bc\u009a\u000b1\u001f#H\u00a2\u00c8\u00dd\u00cf(\u00ca\u00d0B\u00e5\u00b9\u008c\u00ea\u00f8]nN\u0005\u00bfE\u000e\u00c2!\u00bbJ\u00c9\u00cf\u0012\u009e\u0014\u00b8\u00a8i|\u0093\u000c>a9\u00c2,O\u00cc<\u00cee\u00f2v\u0010\u0086\u00a9)\u008e\u00d4&~\u00eb\u00fb'\u0007\u0095\u00e6\u00a9wI", 9, 57, packedStrings, count)
    }

    /** Splits length-prefixed segments out of [data], unmasking each one into [into]; returns the next free slot. */
    private fun unpack(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      // The first segment's length comes from firstLength, and each later segment is preceded by
      // one character whose code is its length; index++ steps over that character. With a first
      // length of 8, characters 0 to 7 fill slot start and index reaches 8; if the data is longer,
      // character 8 gives the next length and that segment starts at 9.
      while (true) {
        index++
        val chars = data.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the key combined with the mask for its position modulo 7,
          // so equal characters unmask differently at different positions.
          chars[i] = (chars[i].code xor (key xor POSITION_MASKS[i % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
      }
    }

    /** Decodes the stored string selected by [id] and [key], caching the result. */
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // The slot comes from id, key and a fixed constant, masked to 16 bits; a result of 51 or
      // more throws ArrayIndexOutOfBoundsException, and a slot that unpack never filled fails the
      // !! below.
      val index = (id xor key xor 0xfffff350.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      val offset = OFFSETS[chars[0].code and 0xff]
      // The even and odd starting keys come from the low and second bytes of seed xor key, each
      // reduced by the table offset and wrapped into 0..255; for example, a low byte of 16 with an
      // offset of 48 gives 16 - 48 + 256 = 224.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // After each character, its parity's key is rotated right by 3 within 8 bits and XORed with
      // the decoded character, so each output depends on all earlier characters of the same parity
      // and the string must be decoded from its start.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The slot is stored only after the whole local array is decoded, so the cache never holds a
      // partly decoded value.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
