/*
 * Passes retryCount and delayMillis to the retry policy in a single call. If the feature flag is
 * disabled, run returns without retrying.
 */
package com.intellij.platform.split.connection.socket

internal class RetryLoop(private val retryPolicy: RetryPolicy, private val retryCount: Long, private val delayMillis: Long) {

    suspend fun run() {
        if (FeatureFlags.isDisabled()) {
            return
        }
        try {
            retryPolicy.retry(retryCount, delayMillis)
        } catch (e: IllegalStateException) {
            rethrow(e)
        }
    }

    private fun rethrow(e: IllegalStateException): Nothing {
        throw e
    }
}
