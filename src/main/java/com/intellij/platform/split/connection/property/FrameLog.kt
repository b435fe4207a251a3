/*
 * Shares one logger, named by the FrameChannel class, through logger().
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.Logger

internal object FrameLog {
  private val LOG = Logger.getInstance(FrameChannel::class.java)

  fun logger(): Logger = LOG
}
