// Stand-in for an rd-core member newer than the served rd-core 2023.2.0 (com.jetbrains.rd.util).
package com.jetbrains.rd.util

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: Logger = getLogger(RdDefaultErrorLoggerHolder::class)
}
