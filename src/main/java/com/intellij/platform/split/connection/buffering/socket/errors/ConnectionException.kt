/*
 * An IOException for connection failures, optionally carrying the underlying cause.
 */
package com.intellij.platform.split.connection.buffering.socket.errors

import java.io.IOException

class ConnectionException(message: String, cause: Throwable? = null) : IOException(message, cause)
