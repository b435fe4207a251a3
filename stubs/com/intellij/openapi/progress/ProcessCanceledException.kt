// Stand-in for the host IDE platform's cancellation signal (com.intellij.openapi.progress).
package com.intellij.openapi.progress

class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
