package com.intellij.platform.split.connection.transport.buffering.frames

import java.nio.ByteBuffer

/**
 * A unit of the wire protocol: a type byte followed by the frame's body.
 * Frames are equal when their wire bytes are.
 */
abstract class Frame(private val type: Byte) {
  protected abstract val bodySize: Int

  protected abstract fun writeBody(buffer: ByteBuffer)

  /** The frame's wire bytes, positioned at their start. */
  val bufferRewound: ByteBuffer
    get() = ByteBuffer.allocate(1 + bodySize).put(type).also { writeBody(it) }.rewind()

  override fun equals(other: Any?): Boolean =
    other is Frame && other.javaClass == javaClass && other.bufferRewound == bufferRewound

  override fun hashCode(): Int = bufferRewound.hashCode()

  override fun toString(): String = "${javaClass.simpleName}(${bodySize} bytes)"
}

/** Application bytes, numbered by the sender, carrying the last number the sender has received. */
class DataFrame(private val number: Int, private val confirmedNumber: Int, private val bytes: ByteArray) : Frame(FrameParser.DATA) {
  fun number(): Int = number

  fun confirmedNumber(): Int = confirmedNumber

  fun size(): Int = bytes.size

  fun bytes(): ByteArray = bytes

  override val bodySize: Int get() = 2 * Int.SIZE_BYTES + bytes.size

  override fun writeBody(buffer: ByteBuffer) {
    buffer.putInt(number).putInt(confirmedNumber).put(bytes)
  }

  override fun toString(): String = "DataFrame(number=$number, confirmed=$confirmedNumber, size=${bytes.size})"
}

/** A control answer of the peer; the ones with a body extend it. */
open class AckFrame protected constructor(type: Byte) : Frame(type) {
  constructor() : this(FrameParser.ACK)

  override val bodySize: Int get() = 0

  override fun writeBody(buffer: ByteBuffer) {}
}

/** Asks the peer, after a transport switch, which frame it received last; [number] is the last one received here. */
class ResumeRequestFrame private constructor(val number: Int) : AckFrame(FrameParser.RESUME_REQUEST) {
  override val bodySize: Int get() = Int.SIZE_BYTES

  override fun writeBody(buffer: ByteBuffer) {
    buffer.putInt(number)
  }

  override fun toString(): String = "ResumeRequestFrame(number=$number)"

  companion object {
    fun create(number: Int): ResumeRequestFrame = ResumeRequestFrame(number)
  }
}

/** The answer to [ResumeRequestFrame]: the number of the last frame the peer received. */
class ResumeResponseFrame(private val confirmedNumber: Int) : AckFrame(FrameParser.RESUME_RESPONSE) {
  fun confirmedNumber(): Int = confirmedNumber

  override val bodySize: Int get() = Int.SIZE_BYTES

  override fun writeBody(buffer: ByteBuffer) {
    buffer.putInt(confirmedNumber)
  }

  override fun toString(): String = "ResumeResponseFrame(confirmed=$confirmedNumber)"
}

/** The peer's answer to a new transport: whether it takes the transport. */
class ReadyAck(private val ready: Boolean) : AckFrame(FrameParser.READY) {
  fun isReady(): Boolean = ready

  override val bodySize: Int get() = 1

  override fun writeBody(buffer: ByteBuffer) {
    buffer.put(if (ready) 1 else 0)
  }

  override fun toString(): String = "ReadyAck(ready=$ready)"
}

/** Asks the peer to send again the frames from [number] on. */
class ResendFrame(val number: Int) : Frame(FrameParser.RESEND) {
  override val bodySize: Int get() = Int.SIZE_BYTES

  override fun writeBody(buffer: ByteBuffer) {
    buffer.putInt(number)
  }

  override fun toString(): String = "ResendFrame(number=$number)"
}

/** A keep-alive: receivers skip it. */
class IgnorableFrame : Frame(FrameParser.IGNORABLE) {
  override val bodySize: Int get() = 0

  override fun writeBody(buffer: ByteBuffer) {}
}

class FrameException(expected: Class<*>, val actual: Frame) :
  Exception("Expected a ${expected.simpleName}, received $actual")
