package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.socket.FrameProtocol
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.intellij.platform.split.connection.transport.buffering.frames.FrameSink

/** A transport made by a [TransportCreator]. */
interface ClientSession {
  val name: String

  /** The wire format of its frames. */
  val frameFormat: Int

  /** Starts reading; the frames other than acks go to the sink it is handed. */
  val frameHandler: FrameHandler

  /** The next frame, other than an ack, that the peer sent; the transport must be handled first. */
  suspend fun receiveFrame(): Frame

  /** The peer's first answer on this transport. */
  suspend fun awaitAck(): AckFrame

  fun setAttemptIndex(index: Int)

  fun handle(): TransportHandle

  fun protocol(): FrameProtocol

  fun interface FrameHandler {
    fun handle(sink: FrameSink)
  }

  fun interface TransportHandle {
    /** Ends the transport. */
    fun release()
  }

  companion object {
    /** How many transport attempts have run to their end. */
    @Volatile
    var passCount: Int = 0
  }
}
