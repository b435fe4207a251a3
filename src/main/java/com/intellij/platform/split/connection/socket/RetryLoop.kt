package com.intellij.platform.split.connection.socket

internal class RetryLoop(private val channel: RetryPolicy, private val retryCount: Long, private val delayMillis: Long) {

    suspend fun run() {
        if (FeatureFlags.isDisabled()) {
            return
        }
        try {
            channel.retry(retryCount, delayMillis)
        } catch (e: IllegalStateException) {
            rethrow(e)
        }
    }

    private fun rethrow(e: IllegalStateException): Nothing {
        throw e
    }
}
