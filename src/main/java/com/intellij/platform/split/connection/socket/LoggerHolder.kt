/*
 * Declares a shared top-level logger whose category comes from the ConnectionFactory class.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger

val LOG: Logger = Logger.getInstance(ConnectionFactory::class.java)
