package com.intellij.platform.split.connection.socket

import kotlinx.coroutines.delay

/** Repeats [attempt] until it succeeds; [RetryLoop] runs it. */
internal class RetryPolicy(private val attempt: suspend () -> Boolean) {
    /** Makes up to [count] attempts, [delayMillis] apart; fails with IllegalStateException when none succeeds. */
    suspend fun retry(count: Long, delayMillis: Long) {
        for (i in 1..count) {
            if (attempt()) return
            if (i < count) delay(delayMillis)
        }
        throw IllegalStateException("No attempt of $count succeeded")
    }
}
