// Stand-in for the host IDE platform's logger (com.intellij.openapi.diagnostic), over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.log(Level.FINEST, message)
  fun debug(message: String) = delegate.log(Level.FINE, message)
  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun info(message: String) = delegate.log(Level.INFO, message)
  fun warn(message: String) = delegate.log(Level.WARNING, message)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun error(message: String) = delegate.log(Level.SEVERE, message)
  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    // This stub uses the bare class name as the logger category, while IntelliJ's
    // Logger.getInstance(Class) prefixes the class name with "#".
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/** Returns the value, or logs the failure as an error and returns null; cancellation passes through. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { e ->
  if (e is java.util.concurrent.CancellationException || e is com.intellij.openapi.progress.ProcessCanceledException) throw e
  logger.error(e.message, e)
}.getOrNull()
