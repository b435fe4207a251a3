/*
 * Suspends for the timeout held in ConnectionHub's setting, or returns at once when the feature
 * flag is disabled.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.config.options.ConnectionHub
import kotlinx.coroutines.delay

internal class TimedDelayAction {

    suspend fun run() {
        if (FeatureFlags.isDisabled()) {
            return
        }
        try {
            // The timeout is read again on every call to run.
            delay(ConnectionHub.instance.timeoutSetting().get())
        } catch (e: IllegalStateException) {
            rethrow(e)
        }
    }

    private fun rethrow(e: IllegalStateException): Nothing {
        throw e
    }

}
