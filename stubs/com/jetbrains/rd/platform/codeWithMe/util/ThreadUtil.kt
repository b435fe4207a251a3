// Stand-in for the host IDE platform's thread helper (com.jetbrains.rd.platform.codeWithMe.util).
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  /** Lets [thread] finish for a moment, then interrupts it and waits for it to end. */
  @JvmStatic
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 100) {
    thread.join(timeoutMs)
    if (thread.isAlive) {
      thread.interrupt()
      thread.join(timeoutMs * 10)
    }
  }
}
