/*
 * Starts a turnserver process for tests and blocks construction until it answers on UDP. The port
 * comes from binding and releasing a loopback socket; the user database, pid file and log go into
 * a fresh temp directory that close deletes after stopping the process.
 */
package com.intellij.platform.split.connection.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * coturn (`turnserver`) on a free loopback UDP port, with the long-term credentials [USER]:[PASSWORD],
 * loopback peers allowed, no TLS, no configuration file and no CLI; [close] stops it.
 */
class Coturn(vararg options: String) : AutoCloseable {
  val host: String = InetAddress.getLoopbackAddress().hostAddress
  val port: Int = freeUdpPort()

  private val dir = Files.createTempDirectory("coturn").toFile()
  /**
   * Extra options follow the fixed ones; stdout and stderr both go to the log file in the temp
   * directory.
   */
  private val process = ProcessBuilder(
    "turnserver", "-n", "--no-cli", "--no-tls", "--no-dtls", "-L", host, "-E", host, "-p", "$port",
    "--lt-cred-mech", "--user", "$USER:$PASSWORD", "--realm", "test", "--allow-loopback-peers",
    "--userdb", "$dir/turndb", "--pidfile", "$dir/pid", "--log-file", "stdout", *options,
  ).redirectErrorStream(true).redirectOutput(dir.resolve("log")).start()

  init {
    // a plain binding request until the server answers it
    val request = byteArrayOf(0, 1, 0, 0, 0x21, 0x12, 0xA4.toByte(), 0x42) + ByteArray(12) { it.toByte() }
    // Sends the request up to 100 times with a 100 ms wait each, about 10 s in all; any packet
    // counts as an answer.
    DatagramSocket(0, InetAddress.getLoopbackAddress()).use { probe ->
      probe.soTimeout = 100
      val answered = (1..100).any {
        probe.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), port))
        try {
          probe.receive(DatagramPacket(ByteArray(1500), 1500))
          true
        }
        catch (e: SocketTimeoutException) {
          false
        }
      }
      // If nothing answered, the process is stopped and its directory removed before the error is
      // thrown.
      if (!answered) {
        close()
        error("turnserver did not answer on port $port")
      }
    }
  }

  override fun close() {
    process.destroy()
    process.waitFor(5, TimeUnit.SECONDS)
    dir.deleteRecursively()
  }

  companion object {
    const val USER = "user"
    const val PASSWORD = "secret"

    /**
     * Binds port 0 on loopback, returns the port it got and releases it on close.
     */
    fun freeUdpPort(): Int = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
  }
}
