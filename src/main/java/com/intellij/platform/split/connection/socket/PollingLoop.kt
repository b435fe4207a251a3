/*
 * Sends a new frame from FrameFactory through the given connection, then waits for period before
 * the next send, while the scope stays active. If the flag was disabled at the start, it sends one
 * frame and stops.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.transport.buffering.frames.FrameFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

internal class PollingLoop(private val connection: FeatureFlags, private val period: Duration) {
    suspend fun run(scope: CoroutineScope) {
        // The flag is read once, before the loop starts, so a later change does not affect this
        // run.
        val enabled = !FeatureFlags.isDisabled()
        while (scope.isActive) {
            try {
                // Each send uses a newly created frame. An IllegalStateException thrown here ends
                // the loop through rethrow.
                connection.sendFrame(FrameFactory.instance.newFrame())
            } catch (e: IllegalStateException) {
                rethrow(e)
            }
            // When the flag is off only a single frame is sent
            if (!enabled) break
            delay(period)
        }
    }

    private fun rethrow(e: IllegalStateException): Nothing {
        throw e
    }

}
