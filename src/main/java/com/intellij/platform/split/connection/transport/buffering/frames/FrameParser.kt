package com.intellij.platform.split.connection.transport.buffering.frames

import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel

/** Reads back the frames that [Frame.bufferRewound] writes. */
object FrameParser {
  /** The one wire format of these frames. */
  const val FORMAT = 1

  const val DATA: Byte = 1
  const val ACK: Byte = 2
  const val RESUME_REQUEST: Byte = 3
  const val RESUME_RESPONSE: Byte = 4
  const val READY: Byte = 5
  const val RESEND: Byte = 6
  const val IGNORABLE: Byte = 7

  fun parse(buffer: ByteBuffer): Frame = when (val type = buffer.get()) {
    DATA -> DataFrame(buffer.int, buffer.int, ByteArray(buffer.remaining()).also { buffer.get(it) })
    ACK -> AckFrame()
    RESUME_REQUEST -> ResumeRequestFrame.create(buffer.int)
    RESUME_RESPONSE -> ResumeResponseFrame(buffer.int)
    READY -> ReadyAck(buffer.get() != 0.toByte())
    RESEND -> ResendFrame(buffer.int)
    IGNORABLE -> IgnorableFrame()
    else -> throw IllegalArgumentException("Unknown frame type $type")
  }
}

class FrameFactory private constructor() {
  /** A keep-alive frame. */
  fun newFrame(): Frame = IgnorableFrame()

  companion object {
    val instance: FrameFactory = FrameFactory()
  }
}

/** Keeps the frames, other than acks, that a transport reads, until they are taken. */
interface FrameSink {
  fun accept(frame: Frame)

  suspend fun receive(): Frame

  /** Ends the sink: a waiting or later [receive] throws [cause]. */
  fun close(cause: Throwable)
}

/** The sink of one wire format. */
class FrameCodec private constructor(val format: Int) : FrameSink {
  private val frames = Channel<Frame>(Channel.UNLIMITED)

  override fun accept(frame: Frame) {
    frames.trySend(frame)
  }

  override suspend fun receive(): Frame = frames.receive()

  override fun close(cause: Throwable) {
    frames.close(cause)
  }

  companion object {
    fun create(format: Int): FrameCodec {
      require(format == FrameParser.FORMAT) { "Unsupported frame format $format" }
      return FrameCodec(format)
    }
  }
}
