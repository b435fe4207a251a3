package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.transport.buffering.frames.AckFrame
import com.intellij.platform.split.connection.transport.buffering.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Frames over a connection. Read frames are either pulled one at a time with [receiveFrame],
 * or, after [start], pushed to the subscribers.
 */
interface FrameConnection {
  fun writeFrame(frame: Frame)

  fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit)

  fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit)

  fun start()

  fun startReading()

  suspend fun receiveFrame(): AckFrame
}

class SharedFlowHolder<T>(val name: String, val flow: MutableSharedFlow<T>)

class ChannelHolder<T>(val name: String, val channel: Channel<T>)
