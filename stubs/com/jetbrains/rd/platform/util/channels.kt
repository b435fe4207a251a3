// Stand-in for the host IDE platform's byte buffer and channel helpers (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.ByteChannel

/** Copies the remaining bytes of [buffer], advancing its position to the limit. */
fun copyRemaining(buffer: ByteBuffer): ByteArray {
  val bytes = ByteArray(buffer.remaining())
  buffer.get(bytes)
  return bytes
}

/** Reads until [buffer] is full; false when the channel ends first. */
fun ByteChannel.readAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (read(buffer) < 0) return false
  }
  return true
}

/** Writes all remaining bytes of [buffer]; false when the channel ends first. */
fun ByteChannel.writeAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (write(buffer) < 0) return false
  }
  return true
}
