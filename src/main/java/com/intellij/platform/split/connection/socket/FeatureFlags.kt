package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.config.options.ConnectionHub
import com.intellij.platform.split.connection.transport.buffering.frames.Frame

/**
 * What the socket loops drive on a transport: [DelayedAction] ticks it, [PollingLoop] sends its
 * keep-alive frames through it; both fail with IllegalStateException once the transport is closed.
 * The loops repeat while the flag [ConnectionHub.socketLoopsSetting] is on.
 */
internal class FeatureFlags(private val protocol: FrameProtocol) {
    /** Checks that the transport is still open. */
    fun tick() {
        check(protocol.isOpen()) { "The transport is closed" }
    }

    fun sendFrame(frame: Frame) {
        tick()
        protocol.send(frame)
    }

    companion object {
        fun isEnabled(): Boolean = ConnectionHub.instance.socketLoopsSetting.get()

        fun isDisabled(): Boolean = !isEnabled()
    }
}
