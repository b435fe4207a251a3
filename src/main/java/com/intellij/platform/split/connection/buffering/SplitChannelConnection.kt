/*
 * Carries frames over a ByteChannel, each framed as a 4-byte big-endian body length followed by
 * the body bytes. writeFrame builds and writes one such message; readFrame reads the length,
 * bounds it, reads the body and hands it to FrameParser. Received frames and errors go through
 * sendFrame/sendError into two unlimited channels. Before start(), receiveFrame takes ack frames
 * straight from the frame channel; start() then launches forwarders that move both channels into
 * shared flows, and subscribe/subscribeErrors collect from those flows. Log texts are taken from a
 * packed string table through decode, with per-slot caching.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.FrameException
import com.intellij.platform.split.connection.transport.buffering.frames.FrameParser
import com.intellij.platform.split.connection.transport.buffering.frames.IgnorableFrame
import com.intellij.platform.split.connection.socket.Connection
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A connection wrap for ByteChannel.
 */
class SplitChannelConnection(
  private val lifetime: Lifetime,
  name: String,
  internal val channel: ByteChannel,
) : FrameConnection, Connection {
  /**
   * The caller's name gets a fixed prefix from the string table; every log line in this class
   * starts with this value.
   */
  override val name = "${decode(999801960 + (-28716).toChar().code, -999801960 - 16760, 5827270772161L.toInt())}$name"

  /**
   * Shared tables and per-thread buffers; they are initialized once with the class, before any
   * instance calls decode.
   */
  companion object {
    // Encoded string table, decoded lazily by [decode]
    private val ENCRYPTED_STRINGS: Array<String?> = loadStrings()
    /**
     * Cache with one slot per table entry; each slot is filled the first time decode reaches it
     * and is reused afterwards.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(40)

    internal val LOG = Logger.getInstance(SplitChannelConnection::class.java)
    /**
     * readFrame uses this per-thread buffer for the 4-byte header and for any body up to 64 KiB.
     * It hands FrameParser a slice of it, so the next readFrame on the same thread reuses the same
     * bytes.
     */
    private val BUFFER = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    /**
     * Per-thread buffer for writeFrame messages that fit in 64 KiB, so small writes do not
     * allocate.
     */
    private val SLICE_BUFFER = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    /**
     * Filter that accepts every item; subscribeErrors uses it because errors are never filtered.
     */
    private fun alwaysTrue(any: Any) = true

    /**
     * Called when outgoingFrames closes; e is the close cause, null after a normal close. The
     * debug lambda builds the text only when debug logging is on.
     */
    private fun logClose(connection: SplitChannelConnection, e: Throwable?) {
      LOG.debug { "${connection.name}${decode(805818360 - 13328, 805818360 - 13559, 69483175103027L.toInt())}$e" }
    }

    /**
     * Same as logClose, for the error channel.
     */
    private fun logCloseError(connection: SplitChannelConnection, e: Throwable?) {
      LOG.debug { "${connection.name}${decode(1906151010 + 15836, 1906151010 + 20793, 55265732992486L.toInt())}$e" }
    }

    /**
     * Messages and frame bodies up to this size use the thread-local buffers; larger ones get a
     * fresh buffer of exact size.
     */
    private const val BUFFER_SIZE = 64 * 1024
    /**
     * Length prefix of every message: one Int, 4 bytes.
     */
    private const val HEADER_SIZE: Int = Int.SIZE_BYTES
    private const val NO_OFFSET = 0

    /**
     * Upper bound of 300,000,000 bytes on one frame body, checked before readFrame allocates for
     * it.
     */
    private const val MAX_FRAME_SIZE = 300_000_000

    // Splits the packed blocks into length-prefixed chunks and unmasks each of them
    private fun loadStrings(): Array<String?> {
      // 40 slots, the same count as DECODED_STRINGS, because decode indexes both arrays by the
      // same slot. The blocks must hold at most 40 chunks in total, or strings[count++] throws.
      val strings = arrayOfNulls<String>(40)
      // Index of the next slot to fill.
      var count = 0
      var data = "\u0082\u00f7L=\u0005\u00e2\u00d9\u00bf"
      var dataLength = "\u0082\u00f7L=\u0005\u00e2\u00d9\u00bf".length
      // The first chunk of a block takes its length from chunkLength. Every later chunk takes it
      // from the char that comes just before it.
      var chunkLength = 8
      // Starts at -1 because the loop increments it before reading. For example, with chunkLength
      // 8 the first chunk covers chars 0..7 and position ends at 8, where the next length char
      // would sit. The next increment then steps past that length char.
      var position = -1
      var salt = 21
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // The unmask value cycles through seven constants by the char's index within the chunk
          // (for example, j = 9 gives 9 % 7 = 2, so 103) and is XORed with the block's salt.
          // Applying the same XOR again restores the input.
          val mix = when (j % 7) {
            0 -> 124
            1 -> 84
            2 -> 103
            3 -> 80
            4 -> 7
            5 -> 70
            else -> 87
          }
          chars[j] = (chars[j].code xor (salt xor mix)).toChar()
          j++
        }
        while (j < chars.size)
        // Each unmasked chunk fills the next slot in order, so the slot number is the chunk's
        // position across both blocks.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // More data remains, so the char at position gives the length of the next chunk.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The loop ends only after the second block is used up.
        if (lastBlock) {
          break
        }
        // Switches to the second block. Its first chunk length, salt and start position are set
        // just below, and lastBlock makes this the final block.
        data = "\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u00b4\u00cav\u0088\u00b8\u009c\u0099\u0017\u00e1\u0002\u00ed60H\u0082\u00db\u00b0\u00aa\u0060\u00d8\u0082\u009f\u0082\u0013\u0081\u0014\u00bd\u000c3S\u0086\u00bb\u00a6\u00fa\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0011]\u00a3S\u0000VS(j%\u00b6G\u0002\u00e6n\u0002\u00a6\u00f5\u000f!\u00ff\u0014\u0016\u00f4\u009ax;\u00cd\u009d\u00cal\u00bb\u00ed\u008f\u001a8\u00fc~\u00b1\u00f8C\u0098\u00ca\u00dc\u000c\u001cPa\u00b4\u00dbB\u008e\u0081\u00e6\u0000y\u001d\u00a5\u00e5\u00b9\u001b\u000f\u00a9e\u0005E\u00d6\u00f0<vE7\u00dbI\u009b/\u00c9\u000f\u00ed|\u005c\u0016\u000a\u0093\u00e5\u001a~\u00ba\u00bc\u00f8w\u0019T\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0015]J\u00b6:2\u00bc#H\u0006\u009d\u000f\u00a3yj\u00af]\u00can\u00eb<\u0097\u0006z\u001f\u0005\u009c\u0087\u00a9()\u0096w\u00e1\u0097\u00f3\u00be\u001b\u00de\u0014lqG\u008f(\u00fc|\u00b1\u00b8C\u0090\u00c6\u0092\u0000!\u00df\u00c6\u009bs\u00952@\u00f06\u0000\u007d\u0009\u0088\u009b\u00911.\u00b3\u0097\u0090\u00c7\u00805\u00b2\u007b\u000a\u0090\u00a0\u00f7\u00ac\u00fd\u00f5r3^\u00fe\u00d5_\u00aa\u00d4\u009cg\u00fd\u00e8k\u0019\u00d0J\u0060\u00f1g\u00b3b\u0088\u00edO\u00a3g\u00b3D\u00ef\u00e01\u0098&\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0011Z\u00a1aY\u0007\u001c\u00f5e\u00cbsy*\u00e0\u0085n\u00a8D/\u009b\u00ad\u001d=\u0093\u0092\u0019\u009a\u0084\u0015\u0006\u0019N\u00f3\u00c31\u00d5S\u00d2Q+8\u00ba\u00f9\u00f8j\u00e4\u00a3\u000f\u00d2\u00ea\u00c4\u0008t\u00e5\u00a3BN\u00bb\u00feGz\u00f5\u00c5\u00f8\u00b5\u00b87\u00e4\u0024\u00ceM\u000b\u00da\u0094vF\u00f3O\u00a0\u000d8\u0084\u0016\u00fboR\u0007\u009cN\u001a\u001e6\u00e0\u00af/\u00e8o[\u00e0\u00ccF\u00ab\u00c8\u009f\u00f8\u009d\u00d1\u00f6>\u000a\u00c3\u00ec\u000c\u00f6\u009a\u00dbw\u005c\u00a7\u008f\u00bc\u00f8\u0015\u00f2\u00d6F\u00be\u0083\u00c8^\u00ed\u00abv\u00b9S\u00c3\u0004\u001c\u00a1\u00c2\u00da\u001d\u00c0\u000b\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u000f\u001d6\u00e4\u009f\u0000y\u0007\u00be\u00ce\u0081\u00a1\u0089\u00a3\u00ff\u001c\u0024\u007d\u0014\u00a6\u00e2\u00a1\u00cc\u00b0\u0005\u00f5?\u00da\u00aeE\u00f0m\u0009\u007fUY\u00b8gr\u00e59\u000b\u00d4\u00ab;\u00b5j\u00cfc\u00ce\u0019^\u0081\u001c~\u009d\u00d7\u00d7\u00b3\u00e4\u001aQ!\u00be\u00e3\u0094\u00ab\u00a6v\u00aa]-\u0012\u0022\u00c2*I.\u0084\u00e8z\u00cb\u0022\u0088\u00af\u0018\u009cy+D\u00e8\u0006\u00e3m?z\u00d1L\u001b\u000c\u00a1\u00ecb\u001d\u00c0\u00a9\u008c\u00f4\u00d3\u00e6c\u00bf\u00cd[\u00dd\u0022\u00a53\u0000\u00fcV\u00e7tj\u00ac\u0007=z\u00c8\u00f6)\u0011,\u00c1KM\u0012\u0085W_\u00c6K\u00b1\u008d\u008c\u00d8\u001b\u00e15D\u001f\u001f-\u008bg\u008c\u00cd\u00ae\u005cV\u0091\u00a3\u00c5\u00f0\u00ed\u00a9XV\u00d0\u0016\u00e2.X\u00a1\u00db/\u00cc\u008aTg7W\u0003izD\u00b8\u0017N6\u00a0\u0085\u0010hpQ\u00d4\u009c\u00b5\u008d6\u00a1\u00f9\u00f1\u0091\u00c0\u001dr\u00ea\u000f\u00b9\u00b3r\u00b4\u0090\u00cc\u0012\u009e\u009c\u0081\u0013i]HT\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff1\u007dw\u00a0\u0081\u00ad\u0000z\u0009\u00ac\u00ef\u00e0\u00860\u00c5\u00e9\u0094\u009d\u00fbW\u00c5\u00832\u008a\u0010)\u00bb\u00b2\u00b9>\u00f5:\u009fx\u0016\u008c\u00d8\u00f8\u00ec\u0091\u00c2\u00cb\u00eb\u00f6J\u0013!\u0011\u00b6b\u000d\u00ab\u0017m\u0086\u00e4\u00ce\u00b9\u001c _p\u00d7]\u000ds\u0003w\u0004\u0089\u009e\u00b3\u001e\u0014WX\u00b5b\u0007\u00bdn\u0060\u00b893\u009b\u000f\u00c7\u00cd\u00b44\u00cfZ\u00d7^\u0096\u009c\u00d4\u0004\u00d6\u0083K4\u008e\u00b5\u0097\u00ecNc\u00eeA\u00c2\u001e >\u00cb\u00cd\u000b7\u00fe*\u0084\u00a6\u00a4\u0017\u00ec\u00e5bd\u00ba\u007f=\u00fb4l\u007bkw\u00078M\u00c2\u00cd\u00aeH\u00f3|(\u00a4\u00b5jM1\u0090H\u001f\u00dc\u0016\u00c4\u0087\u001e\u00a4\u00f26\u0098\u0080\u00c0\u00b8>\u00bd\u0060\u00d5\u0098rQ63\u00a5\u0094F\u008a\u0016\u00a7\u00f0\u0081\u00e1\u0007\u001f\u007f\u00d9\u00b0~\u0090\u009b#\u00d1\u00a2|\u0087'\u00d6N\u007d\u00ab;\u00be%\u00df\u00bf\u00feG\u00d8\u00f0\u00c5\u00e8\u008ah\u00ae:"
        dataLength = "\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u00b4\u00cav\u0088\u00b8\u009c\u0099\u0017\u00e1\u0002\u00ed60H\u0082\u00db\u00b0\u00aa\u0060\u00d8\u0082\u009f\u0082\u0013\u0081\u0014\u00bd\u000c3S\u0086\u00bb\u00a6\u00fa\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0011]\u00a3S\u0000VS(j%\u00b6G\u0002\u00e6n\u0002\u00a6\u00f5\u000f!\u00ff\u0014\u0016\u00f4\u009ax;\u00cd\u009d\u00cal\u00bb\u00ed\u008f\u001a8\u00fc~\u00b1\u00f8C\u0098\u00ca\u00dc\u000c\u001cPa\u00b4\u00dbB\u008e\u0081\u00e6\u0000y\u001d\u00a5\u00e5\u00b9\u001b\u000f\u00a9e\u0005E\u00d6\u00f0<vE7\u00dbI\u009b/\u00c9\u000f\u00ed|\u005c\u0016\u000a\u0093\u00e5\u001a~\u00ba\u00bc\u00f8w\u0019T\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0015]J\u00b6:2\u00bc#H\u0006\u009d\u000f\u00a3yj\u00af]\u00can\u00eb<\u0097\u0006z\u001f\u0005\u009c\u0087\u00a9()\u0096w\u00e1\u0097\u00f3\u00be\u001b\u00de\u0014lqG\u008f(\u00fc|\u00b1\u00b8C\u0090\u00c6\u0092\u0000!\u00df\u00c6\u009bs\u00952@\u00f06\u0000\u007d\u0009\u0088\u009b\u00911.\u00b3\u0097\u0090\u00c7\u00805\u00b2\u007b\u000a\u0090\u00a0\u00f7\u00ac\u00fd\u00f5r3^\u00fe\u00d5_\u00aa\u00d4\u009cg\u00fd\u00e8k\u0019\u00d0J\u0060\u00f1g\u00b3b\u0088\u00edO\u00a3g\u00b3D\u00ef\u00e01\u0098&\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u0011Z\u00a1aY\u0007\u001c\u00f5e\u00cbsy*\u00e0\u0085n\u00a8D/\u009b\u00ad\u001d=\u0093\u0092\u0019\u009a\u0084\u0015\u0006\u0019N\u00f3\u00c31\u00d5S\u00d2Q+8\u00ba\u00f9\u00f8j\u00e4\u00a3\u000f\u00d2\u00ea\u00c4\u0008t\u00e5\u00a3BN\u00bb\u00feGz\u00f5\u00c5\u00f8\u00b5\u00b87\u00e4\u0024\u00ceM\u000b\u00da\u0094vF\u00f3O\u00a0\u000d8\u0084\u0016\u00fboR\u0007\u009cN\u001a\u001e6\u00e0\u00af/\u00e8o[\u00e0\u00ccF\u00ab\u00c8\u009f\u00f8\u009d\u00d1\u00f6>\u000a\u00c3\u00ec\u000c\u00f6\u009a\u00dbw\u005c\u00a7\u008f\u00bc\u00f8\u0015\u00f2\u00d6F\u00be\u0083\u00c8^\u00ed\u00abv\u00b9S\u00c3\u0004\u001c\u00a1\u00c2\u00da\u001d\u00c0\u000b\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff\u000f\u001d6\u00e4\u009f\u0000y\u0007\u00be\u00ce\u0081\u00a1\u0089\u00a3\u00ff\u001c\u0024\u007d\u0014\u00a6\u00e2\u00a1\u00cc\u00b0\u0005\u00f5?\u00da\u00aeE\u00f0m\u0009\u007fUY\u00b8gr\u00e59\u000b\u00d4\u00ab;\u00b5j\u00cfc\u00ce\u0019^\u0081\u001c~\u009d\u00d7\u00d7\u00b3\u00e4\u001aQ!\u00be\u00e3\u0094\u00ab\u00a6v\u00aa]-\u0012\u0022\u00c2*I.\u0084\u00e8z\u00cb\u0022\u0088\u00af\u0018\u009cy+D\u00e8\u0006\u00e3m?z\u00d1L\u001b\u000c\u00a1\u00ecb\u001d\u00c0\u00a9\u008c\u00f4\u00d3\u00e6c\u00bf\u00cd[\u00dd\u0022\u00a53\u0000\u00fcV\u00e7tj\u00ac\u0007=z\u00c8\u00f6)\u0011,\u00c1KM\u0012\u0085W_\u00c6K\u00b1\u008d\u008c\u00d8\u001b\u00e15D\u001f\u001f-\u008bg\u008c\u00cd\u00ae\u005cV\u0091\u00a3\u00c5\u00f0\u00ed\u00a9XV\u00d0\u0016\u00e2.X\u00a1\u00db/\u00cc\u008aTg7W\u0003izD\u00b8\u0017N6\u00a0\u0085\u0010hpQ\u00d4\u009c\u00b5\u008d6\u00a1\u00f9\u00f1\u0091\u00c0\u001dr\u00ea\u000f\u00b9\u00b3r\u00b4\u0090\u00cc\u0012\u009e\u009c\u0081\u0013i]HT\u0008\u00c2\u00b7\u000c\u007dE\u00a2\u0099\u00ff1\u007dw\u00a0\u0081\u00ad\u0000z\u0009\u00ac\u00ef\u00e0\u00860\u00c5\u00e9\u0094\u009d\u00fbW\u00c5\u00832\u008a\u0010)\u00bb\u00b2\u00b9>\u00f5:\u009fx\u0016\u008c\u00d8\u00f8\u00ec\u0091\u00c2\u00cb\u00eb\u00f6J\u0013!\u0011\u00b6b\u000d\u00ab\u0017m\u0086\u00e4\u00ce\u00b9\u001c _p\u00d7]\u000ds\u0003w\u0004\u0089\u009e\u00b3\u001e\u0014WX\u00b5b\u0007\u00bdn\u0060\u00b893\u009b\u000f\u00c7\u00cd\u00b44\u00cfZ\u00d7^\u0096\u009c\u00d4\u0004\u00d6\u0083K4\u008e\u00b5\u0097\u00ecNc\u00eeA\u00c2\u001e >\u00cb\u00cd\u000b7\u00fe*\u0084\u00a6\u00a4\u0017\u00ec\u00e5bd\u00ba\u007f=\u00fb4l\u007bkw\u00078M\u00c2\u00cd\u00aeH\u00f3|(\u00a4\u00b5jM1\u0090H\u001f\u00dc\u0016\u00c4\u0087\u001e\u00a4\u00f26\u0098\u0080\u00c0\u00b8>\u00bd\u0060\u00d5\u0098rQ63\u00a5\u0094F\u008a\u0016\u00a7\u00f0\u0081\u00e1\u0007\u001f\u007f\u00d9\u00b0~\u0090\u009b#\u00d1\u00a2|\u0087'\u00d6N\u007d\u00ab;\u00be%\u00df\u00bf\u00feG\u00d8\u00f0\u00c5\u00e8\u008ah\u00ae:".length
        // The first chunk of this block is 42 chars long, '*' being code 42.
        chunkLength = '*'.code
        position = -1
        salt = 85
        lastBlock = true
      }
      return strings
    }

    // Returns the string at the slot selected by index and key, decoding and caching it on first use
    private fun decode(index: Int, mask: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a constant. Callers must land in 0..39,
      // or the array access throws.
      val slot = (index xor key xor 0xffffd1fe.toInt()) and 0xffff
      if (DECODED_STRINGS[slot] == null) {
        val chars = ENCRYPTED_STRINGS[slot]!!.toCharArray()
        // The base comes from the low byte of the first, still-masked char. The table has 255
        // entries, so a low byte of 0xFF falls back to base 0 through getOrElse.
        val base = DECODE_TABLE.getOrElse(chars[0].code and 0xff) { 0 }
        val seed = mask xor key
        // Even positions start from the low byte of mask XOR key minus base, wrapped into 0..255.
        // For example, 0x10 - 0x20 = -16 becomes 240.
        var evenMask = (seed and 0xff) - base
        if (evenMask < 0) {
          evenMask += 256
        }
        // Odd positions start the same way from the second byte of the seed.
        var oddMask = ((seed and 0xffff) ushr 8) - base
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions each keep their own running mask. After a char is unmasked, its
        // mask is rotated right by 3 within 8 bits and XORed with the char it just produced; for
        // example, 0x01 rotates to 0x20. Each char therefore depends on all earlier chars of the
        // same parity, so decoding must run front to back.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Stored interned, so later calls for this slot skip the decoding.
        DECODED_STRINGS[slot] = String(chars).intern()
      }
      return DECODED_STRINGS[slot]!!
    }

    /**
     * Supplies the starting base for decode, indexed by the low byte of a string's first char.
     */
    private val DECODE_TABLE = intArrayOf(
      0x9E, 0x25, 0x66, 0x37, 0xFB, 0x47, 0xC4, 0xEC, 0xA2, 0x61, 0xD1, 0x03, 0xF7, 0x39, 0xED,
      0xE5, 0xF3, 0x28, 0xD9, 0xB9, 0x0F, 0x0A, 0x81, 0xC2, 0x14, 0x65, 0x15, 0x17, 0x53, 0x20,
      0xDB, 0x5E, 0x34, 0x8B, 0x13, 0x6D, 0x36, 0xEE, 0x09, 0x74, 0x05, 0x6E, 0x88, 0xBC, 0xAA,
      0x0E, 0x2E, 0xEA, 0xCE, 0x89, 0x78, 0xFF, 0x4E, 0x6A, 0x5B, 0xC8, 0x4A, 0xE6, 0xC0, 0xE9,
      0x33, 0x75, 0x46, 0xAB, 0xCA, 0x49, 0x06, 0xEB, 0x3F, 0xB1, 0xCB, 0xC1, 0x08, 0x71, 0x02,
      0xC3, 0x54, 0xA3, 0x69, 0xDF, 0xD4, 0x57, 0x16, 0xA5, 0x83, 0xF8, 0x07, 0x72, 0x10, 0x58,
      0x99, 0xDE, 0xDC, 0x91, 0x21, 0x18, 0xCF, 0xC5, 0x95, 0xF4, 0x7C, 0xE3, 0x76, 0xAC, 0xBA,
      0x5C, 0x7A, 0xCC, 0xD5, 0x32, 0xFA, 0x41, 0x6F, 0x6B, 0xC6, 0x44, 0xAF, 0xB6, 0xAD, 0xF9,
      0x2A, 0x40, 0xFC, 0x68, 0x9A, 0xF5, 0x42, 0x5F, 0x30, 0xA4, 0x4B, 0x0B, 0xE8, 0x26, 0x1F,
      0x27, 0x1E, 0x82, 0xB3, 0x52, 0x6C, 0xCD, 0xB0, 0xC7, 0x31, 0x11, 0x98, 0x86, 0x38, 0x0D,
      0xD3, 0xA6, 0x4F, 0x3C, 0x84, 0x79, 0x2B, 0x4D, 0x48, 0x2C, 0xF1, 0x8F, 0x24, 0xBF, 0xE2,
      0x0C, 0x3E, 0x97, 0x51, 0xBD, 0x94, 0xB4, 0x77, 0xA1, 0x9D, 0x62, 0xD6, 0x23, 0xA7, 0x90,
      0xD0, 0xFE, 0x96, 0xB2, 0x3A, 0xE0, 0x35, 0x1C, 0x9C, 0xD8, 0xB8, 0xBE, 0x70, 0x1A, 0xE4,
      0x12, 0x93, 0xDD, 0x8A, 0x9F, 0x3B, 0xFD, 0x7B, 0xA8, 0x56, 0x9B, 0x29, 0xA0, 0x43, 0x59,
      0xB7, 0x1D, 0x01, 0xC9, 0x73, 0x7E, 0xF6, 0x04, 0x1B, 0xA9, 0xB5, 0x4C, 0x22, 0x87, 0x67,
      0xF0, 0x63, 0x7F, 0xDA, 0x55, 0x45, 0x8C, 0xEF, 0x19, 0x5A, 0x3D, 0x2F, 0xD7, 0x50, 0x92,
      0x8D, 0x60, 0x2D, 0xD2, 0xAE, 0x5D, 0xE7, 0x64, 0x85, 0xBB, 0xE1, 0x7D, 0x80, 0x8E, 0xF2,
    )
  }

  /**
   * A MutableSharedFlow() with no replay and no buffer. emit waits for the current subscribers,
   * and an item emitted while nobody collects is dropped. Subscribers must therefore be in place
   * before start() begins forwarding.
   */
  private val incomingFrames = SharedFlowHolder<Frame>(
    decode(999801960 + (-28717).toChar().code, -999801960 + -(-31786).toChar().code, 5827270772161L.toInt()),
    MutableSharedFlow(),
  )

  // unlimited capacity
  internal val outgoingFrames = ChannelHolder<Frame>(
    decode(999801960 + (-28718).toChar().code, 999801960 + 29683, 5827270772161L.toInt()),
    Channel(Channel.UNLIMITED),
  )

  /**
   * Same as incomingFrames, for errors forwarded from outgoingErrors.
   */
  private val incomingErrors = SharedFlowHolder<Throwable>(
    decode(999801960 + (-28719).toChar().code, -999801960 - 31680, 5827270772161L.toInt()),
    MutableSharedFlow(),
  )
  /**
   * Unlimited channel that sendError fills; it is drained by receiveFrame's phase never, only by
   * the forwarder after start().
   */
  internal val outgoingErrors = ChannelHolder<Throwable>(
    decode(999801960 + (-28720).toChar().code, 999801960 + 23191, 5827270772161L.toInt()),
    Channel(Channel.UNLIMITED),
  )
  /**
   * Set once by start(). After that the forwarders own the channels and receiveFrame refuses to
   * run.
   */
  private val started = AtomicBoolean(false)
  /**
   * Set once by startReading(), which receiveFrame requires.
   */
  private val readingStarted = AtomicBoolean(false)

  /**
   * The close handlers are registered at construction so that any close of either channel gets
   * logged. A channel accepts only one invokeOnClose handler.
   */
  init {
    outgoingFrames.channel.invokeOnClose { e -> logClose(this, e) }
    outgoingErrors.channel.invokeOnClose { e -> logCloseError(this, e) }
  }

  private fun isStarted(): Boolean = started.get()

  private fun isReadingStarted(): Boolean = readingStarted.get()

  /**
   * Sends one message. For example, a 100-byte body gives a 104-byte message taken from the
   * thread-local buffer, while a 65,533-byte body gives 65,537 bytes, which exceeds BUFFER_SIZE
   * and is freshly allocated.
   */
  override fun writeFrame(frame: Frame) {
    // Shared decode key for this method's log texts.
    val key = 77158388677675L.toInt()
    val body = frame.bufferRewound
    // Rewinding sends the whole body even if it was read before. It also makes remaining() equal
    // the body's limit.
    body.rewind()
    val bodySize = body.remaining()
    val messageSize = HEADER_SIZE + bodySize
    // The guard keeps the text from being built when trace logging is off.
    if (LOG.isTraceEnabled) {
      LOG.trace("$name${decode(698865240 - (-6020).toChar().code, -698865240 - -(-722).toChar().code, key)}$bodySize" +
                decode(698865240 - (-6023).toChar().code, -698865240 - -(-3189).toChar().code, key))
    }

    val message =
      if (messageSize > BUFFER_SIZE) {
        ByteBuffer.allocate(messageSize)
      } else {
        // The slice starts at the buffer's unchanged position 0 and has its own position and
        // limit, so the shared buffer never needs resetting. The limit makes the write send
        // exactly messageSize bytes.
        SLICE_BUFFER.get().slice().apply {
          limit(messageSize)
        }
      }
    // Big-endian, matching the allocation.int that readFrame uses to read the size.
    message.putInt(bodySize) // message body size
    message.put(body) // message body

    // put moved the position to the end, so the message is rewound before writing.
    message.rewind()

    // On a closed channel the frame is dropped with only a trace line, and no exception is thrown.
    if (!channel.isOpen) {
      LOG.takeIf { it.isTraceEnabled }?.trace("$name${decode(698865240 - (-6022).toChar().code, 698734170 + (-13509).toChar().code, key)}")
      return
    }

    // A false result from writeAll is turned into an IllegalStateException for the caller.
    val writeFullySucceeded = channel.writeAll(message)
    if (!writeFullySucceeded) {
      throw IllegalStateException("$name${decode(698865240 - (-6017).toChar().code, 698865240 - (-9696).toChar().code, key)}")
    }
  }

  /**
   * Each call starts its own collector. The filter runs before the handler, and both run on a
   * Dispatchers.IO coroutine tied to the given lifetime.
   */
  override fun subscribe(
    lifetime: Lifetime,
    filter: (Frame) -> Boolean,
    handler: (Frame) -> Unit,
  ) {
    subscribeFrames(lifetime, incomingFrames, filter, handler)
  }

  /**
   * Every error reaches the handler, because the filter accepts everything.
   */
  override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    subscribeFrames(lifetime, incomingErrors, ::alwaysTrue, handler)
  }

  /**
   * Only the first call does anything; compareAndSet makes later calls log a warning and return.
   */
  override fun start() {
    if (!started.compareAndSet(false, true)) {
      LOG.warn("$name${decode(466215990 - 19262, 466215990 - 22171, 139976812939543L.toInt())}")
      return
    }
    // From here on, the forwarders are the only consumers of both channels.
    launchForwarder(outgoingFrames, incomingFrames)
    launchForwarder(outgoingErrors, incomingErrors)
  }

  /**
   * Launches ConnectionCloser's run on Dispatchers.IO within the connection's lifetime.
   */
  override fun startReading() {
    val key = 121343550526139L.toInt()
    LOG.debug { "$name${decode(-2134474950 - 15335, -2134474950 - 32353, key)}" }

    // This check comes before the compareAndSet, so a call on a closed channel throws
    // IllegalStateException and leaves readingStarted false.
    check(channel.isOpen) {
      "$name${decode(-2134474950 - 15336, -2134474950 - 21744, key)}$channel"
    }
    // A repeated call only logs at info level and returns.
    val readingWasStarted = readingStarted.compareAndSet(false, true)
    if (!readingWasStarted) {
      LOG.info("$name${decode(-2134474950 - 15325, 2134474950 + 15262, key)}")
      return
    }

    lifetime.launch(Dispatchers.IO) {
      with(ConnectionCloser(this@SplitChannelConnection)) { run() }
    }
  }

  /**
   * Handshake-phase read. It must run after startReading() and before start(), because it competes
   * with the forwarders for outgoingFrames.
   */
  @Throws(FrameException::class)
  override suspend fun receiveFrame(): AckFrame {
    val key = 130973383150654L.toInt()
    check(isReadingStarted()) { decode(1644535290 - 40, -1644535290 - 9549, key) }
    check(!isStarted()) { decode(1644535290 - 39, 1644535290 + 2845, key) }
    // receive suspends until a frame arrives. An IgnorableFrame is skipped by calling this method
    // again, and any other non-ack frame throws FrameException.
    return when (val frame = outgoingFrames.channel.receive()) {
      is AckFrame -> frame.also {
        LOG.takeIf { it.isTraceEnabled }?.trace("$name${decode(1644535290 - 38, 1644535290 + 20154, key)}$frame")
      }
      is IgnorableFrame -> receiveFrame()
      else -> throw FrameException(AckFrame::class.java, frame)
    }
  }

  /**
   * Returns null if the channel is closed or the 4-byte header cannot be read fully. A negative
   * size, a size above MAX_FRAME_SIZE or a short body throws IllegalStateException instead.
   */
  internal fun readFrame(): Frame? {
    val key = 947993578482L.toInt()
    val allocation = BUFFER.get()
    // Rewinding puts the position at 0 so the header slice starts at the buffer's beginning.
    allocation.rewind()

    // Limiting the slice to 4 bytes makes readAll read only the length prefix.
    val header = allocation.slice().apply {
      limit(HEADER_SIZE)
    }
    if (!channel.isOpen) {
      LOG.warn("$name${decode(1194178770 + 8515, -1194178770 - 12374, key)}")
      return null
    }
    if (!channel.readAll(header)) {
      LOG.warn("$name${decode(1194178770 + 8516, 1194178770 + 15795, key)}")
      return null
    }

    // The slice shares its bytes with allocation, so after a rewind allocation.int reads the
    // header just filled. For example, bytes 00 00 01 00 give 256.
    allocation.rewind()
    val frameSize = allocation.int
    // A header with its top bit set reads as a negative Int.
    if (frameSize < 0) {
      error("$name${decode(1194178770 + 8517, 1194178770 + 921, key)}$frameSize")
    }

    // Note that it limits only the individual Frame size, not the total amount of data
    //    that may be received from the channel.
    if (frameSize > MAX_FRAME_SIZE) {
      // The check comes before allocation, so a large announced size cannot trigger a huge buffer.
      error("$name${decode(1194178770 + 8510, -1194178770 - -3370, key)}$frameSize" +
            decode(1194178770 + 8511, -1194178770 - 16923, key))
    }

    // Reuse the main reader-buffer if the frame is small enough.
    val frameBuffer =
      if (frameSize <= BUFFER_SIZE) {
        // The body overwrites the header at offset 0; the header is no longer needed once
        // frameSize is known.
        allocation.rewind()
        allocation
      } else {
        // Only sizes from 65,537 up to MAX_FRAME_SIZE reach this allocation.
        ByteBuffer.allocate(frameSize)
      }

    // Limiting the slice to frameSize makes readAll read exactly this frame's body and nothing
    // from the next message.
    frameBuffer.slice().apply {
      limit(frameSize)
    }.also {
      if (!channel.readAll(it)) {
        // Unlike a short header, a short body is an error rather than a null.
        error("$name${decode(1194178770 + 8513, 1194178770 + 6449, key)}$frameSize")
      }
    }

    // The parser gets a slice of exactly frameSize bytes from offset 0, so leftover bytes from
    // earlier reads in the shared buffer stay out of view.
    frameBuffer.rewind()
    return frameBuffer.slice().apply {
      limit(frameSize)
    }.let { FrameParser.parse(it) }.also {
      LOG.takeIf { it.isTraceEnabled }?.trace("$name${decode(1194178770 + 8538, 1194178770 - 11745, key)}$it")
    }
  }

  /**
   * The channel is unlimited, so send never waits for space. It throws once the channel is closed.
   */
  internal suspend fun sendFrame(frame: Frame) {
    outgoingFrames.sendToChannel(frame)
  }

  internal suspend fun sendError(throwable: Throwable) {
    outgoingErrors.sendToChannel(throwable)
  }

  /**
   * An extension of ChannelHolder, so the trace line can name both the connection and the channel.
   */
  private suspend fun <T> ChannelHolder<T>.sendToChannel(it: T) {
    val key = 110649785085522L.toInt()
    LOG.takeIf { it.isTraceEnabled }?.trace(
      "${this@SplitChannelConnection.name}${decode(1457367330 + 5739, 1457367330 + 11401, key)}${this.name}" +
      "${decode(1457367330 + 5740, 1457367330 + 16512, key)}$it")
    this.channel.send(it)
  }

  /**
   * Shared by subscribe and subscribeErrors. The collector lives in the caller's lifetime, not the
   * connection's, so it stops when that lifetime ends.
   */
  private fun <T> subscribeFrames(
    lifetime: Lifetime,
    holder: SharedFlowHolder<T>,
    filter: (T) -> Boolean,
    handler: (T) -> Unit,
  ) {
    val key = 64910657664431L.toInt()
    LOG.debug { "${decode(-816959310 - -(-19520).toChar().code, 816959310 - (-27988).toChar().code, key)}${holder.name}" }
    // Frames forwarded before this collector starts were already dropped by the shared flow, so
    // subscribing after start() only warns.
    if (isStarted()) {
      LOG.warn("$name${decode(-816959310 - -(-19517).toChar().code, 816959310 - 25501, key)}")
    }
    lifetime.launch(Dispatchers.IO) {
      holder.flow
        .filter { filter(it) }
        .collect {
          handler(it)
        }
    }
  }

  /**
   * Runs in the connection's lifetime. The loop ends when the channel is closed and empty. emit
   * waits for the current subscribers to take each item, so a slow handler holds back forwarding
   * while the unlimited channel keeps accepting items.
   */
  private fun <T> launchForwarder(
    channel: ChannelHolder<T>,
    flow: SharedFlowHolder<T>,
  ) {
    lifetime.launch(Dispatchers.IO) {
      for (item in channel.channel) {
        flow.flow.emit(item)
      }
    }
  }
}
