/*
 * Calls tick on the given FeatureFlags instance, then pauses for period before the next call, for
 * as long as the scope stays active. If the feature flag was off at the start, it calls tick only
 * once.
 */
package com.intellij.platform.split.connection.socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

internal class DelayedAction(
    private val action: FeatureFlags,
    private val period: Duration,
) {
    suspend fun run(scope: CoroutineScope) {
        // The flag is read once, before the first tick, so changing it later does not affect a
        // loop that is already running.
        val enabled = FeatureFlags.isEnabled()
        while (scope.isActive) {
            try {
                action.tick()
            } catch (e: IllegalStateException) {
                // rethrow returns Nothing, so an IllegalStateException from tick leaves run and
                // ends the loop.
                rethrow(e)
            }
            try {
                // When the flag is off the action runs only once
                if (!enabled) return
            } catch (e: IllegalStateException) {
                rethrow(e)
            }
            delay(period)
        }
    }

    private fun rethrow(e: IllegalStateException): Nothing {
        throw e
    }

}
