// Stand-in for the host IDE platform's text formatting helpers (com.intellij.openapi.util.text).
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  /** Formats a duration as its non-zero parts, e.g. "1 m 5 s 20 ms"; "0 ms" when empty. */
  @JvmStatic
  fun formatDuration(duration: Duration): String {
    val parts = listOf(
      duration.toDaysPart() to "d", duration.toHoursPart().toLong() to "h", duration.toMinutesPart().toLong() to "m",
      duration.toSecondsPart().toLong() to "s", duration.toMillisPart().toLong() to "ms",
    ).filter { it.first != 0L }
    return if (parts.isEmpty()) "0 ms" else parts.joinToString(" ") { "${it.first} ${it.second}" }
  }
}
