package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A UDP socket shared by the STUN and TURN code: it sends datagrams and hands the ones
 * that come from a given address to the handlers advised on that address.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /**
   * Calls [handler] with the payload of every packet received from [address] while [lifetime] is alive.
   */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)
}
