package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.WireDelays
import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView

/** The frames of one transport: sent to the peer, and the peer's acks received. */
interface FrameProtocol {
  /** Ends with the transport. */
  val lifetime: Lifetime

  val connected: IPropertyView<Boolean>

  fun state(): IPropertyView<WireConnectionState>

  fun delays(): WireDelays?

  fun isOpen(): Boolean

  fun send(frame: Frame)

  suspend fun receive(): AckFrame
}
