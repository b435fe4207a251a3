/*
 * Holds the connection layer's settings as shared Setting cells that other objects read and write
 * directly, e.g. TransportTimingSettings changes the idle and termination timeouts through them.
 * Each Setting keeps its value in a volatile field, so a write from one thread is seen by any
 * later get on another.
 */
package com.intellij.platform.split.connection.config.options

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** The connection layer's settings. */
object ConnectionHub {
  class Setting<T>(@Volatile var value: T) {
    fun get(): T = value

    fun set(value: T) {
      this.value = value
    }
  }

  val instance: ConnectionHub get() = this

  private val terminationTimeout = Setting(5.seconds)
  private val timeout = Setting(500.milliseconds)

  val idleTimeoutSetting = Setting(1.minutes)
  /**
   * Kept in raw milliseconds, unlike the Duration settings around it; 60_000 is one minute.
   */
  val expiryMillisSetting = Setting(60_000L)
  val creationTimeout = Setting(30.seconds)
  val ackTimeout = Setting(10.seconds)

  /** Whether the socket helper loops repeat ([com.intellij.platform.split.connection.socket.FeatureFlags]). */
  val socketLoopsSetting = Setting(true)

  fun terminationTimeout(): Setting<Duration> = terminationTimeout

  fun timeoutSetting(): Setting<Duration> = timeout
}
