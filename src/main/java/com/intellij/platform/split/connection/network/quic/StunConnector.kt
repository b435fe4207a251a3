/*
 * Learns the public address of a datagram socket by sending STUN binding requests and reading the
 * address that a STUN server reports back. maintainStunServerConnection starts a daemon thread
 * that first registers a reply handler for the server's address, then resends one encoded request
 * every pingDelay until the lifetime ends or the thread is interrupted. The handler decodes each
 * reply and completes a future with the mapped address. getStunnedAddress runs this against every
 * server under a nested lifetime and returns the first address that arrives, or null.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

internal object StunConnector {

  private val logger: Logger = Logger.getInstance(javaClass)

  /**
   * One shared stack, used here only to encode the binding request into bytes.
   */
  private val stunStack = StunStack()

  /**
   * Starts a thread that maintains a connection with a STUN server using the given [socket].
   * The connection is maintained until the [lifetime] is terminated.
   *
   * The returned [CompletableFuture] is completed with the mapped address reported by the STUN server.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    val mappedAddressFuture = CompletableFuture<InetSocketAddress>()
    val threadName = "STUN connection maintainer for ${socket.localAddress}"
    val thread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info("Creating STUN server connection for $stunTurnUrl")
        // The host is resolved inside the thread, so a resolution failure reaches the outer
        // Throwable catch and is logged as an error there.
        val stunServer = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // If the lifetime has already ended, the thread exits before registering a handler or
        // sending anything.
        if (lifetime.isNotAlive) {
          logger.debug("$threadName: lifetime is not alive, exiting")
          return@thread
        }
        // The handler is registered before the first send, so a reply to the first request can be
        // matched. complete only takes effect once, so later replies leave the future's value
        // unchanged.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { mappedAddress ->
          mappedAddressFuture.complete(mappedAddress)
        }

        // The request is built and encoded once, and every ping resends these same bytes.
        val requestData = TurnRequestCreator.create("emptyRequest") {
          MessageFactory.createBindingRequest().apply {
            putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }.encode(stunStack)

        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace("Creating STUN server connection for ${stunTurnUrl.protocol.name} from ${socket.localAddress} to $stunServer")
          }
          // A failed send is only logged at debug level, so one transient error does not stop the
          // pings.
          try {
            socket.send(requestData, stunServer)
          }
          catch (t: Throwable) {
            logger.debug("Creating STUN server connection for ${stunTurnUrl.protocol.name} from ${socket.localAddress} to $stunServer: error: ${t.message}", t)
          }
          // The sleep is where an interrupt usually lands; the resulting InterruptedException is
          // caught below as a normal exit.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace("$threadName: interrupted, exiting")
        }
      }
      catch (t: Throwable) {
        logger.error("$threadName: creation failed, error=${t.message}", t)
      }
    }

    // The loop also stops on its own once the lifetime is no longer alive, at the latest after one
    // pingDelay.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }
    return mappedAddressFuture
  }

  /**
   * Tries to connect to STUN servers from the given [servers] list and returns the first valid mapped address to [socket].
   * The connections are maintained only until this method returns.
   * If timeout is reached, [null] is returned.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    // This future is shared by all servers. The first reply wins, and later complete calls are
    // ignored.
    val mappedAddressFuture = CompletableFuture<InetSocketAddress>()
    val startTime = System.currentTimeMillis()
    // Every per-server thread and handler is bound to this nested lifetime, so all of them end
    // when the method returns.
    val nested = lifetime.createNested()
    try {
      val futures = servers.map { url ->
        logger.debug { "getMappedAddress: trying to connect to STUN server at $url" }
        val future = maintainStunServerConnection(nested.lifetime, socket, url)
        future.whenComplete { mappedAddress, throwable ->
          if (logger.isTraceEnabled) {
            logger.trace("getMappedAddress: STUN server connection established, mappedAddress=$mappedAddress")
          }
          if (throwable != null) {
            logger.error("getMappedAddress: STUN server connection failed for url=$url", throwable)
            return@whenComplete
          }
          val endTime = System.currentTimeMillis()
          logger.info("getMappedAddress: STUN server connection succeeded, mapped address received from $mappedAddress, url=$url, time=${(endTime - startTime)}ms")
          mappedAddressFuture.complete(mappedAddress)
        }
      }
      // Once all per-server futures are done, an exceptional result offers null. If an address
      // already arrived, that null is ignored. With an empty servers list, allOf completes at once
      // without an exception, so the await runs until the timeout.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { v, exc ->
        if (exc != null) {
          mappedAddressFuture.complete(null)
        }
      }

      val stunnedAddress = try {
        // If nothing arrives within the timeout (4 s by default), the await is cancelled and
        // TimeoutCancellationException maps the result to null.
        withTimeout(timeout) {
          mappedAddressFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        val formattedTimeout = Formats.formatDuration(timeout)
        logger.info("getMappedAddress: no STUN server connection established within timeout of $formattedTimeout")
        null
      }
      if (stunnedAddress == null) {
        logger.info("No internet connection to allocate STUN server at $servers")
      }

      return stunnedAddress
    }
    finally {
      // The termination runs in finally, so the threads stop on normal return, on timeout and on
      // cancellation alike.
      nested.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Captured by the handler: the first reply is logged at info level, and later ones only at
    // trace.
    var loggedMappedAddress = false
    // Only packets coming from the STUN server's resolved address reach this handler.
    socketWrapper.adviseOnSpecificAddressPackets(
      lifetime,
      InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    ) { packetData ->
      val msg = try {
        // A packet that is not valid STUN is logged and dropped, and no address is reported for
        // it.
        Message.decode(packetData, 0, packetData.size)
      }
      catch (e: StunException) {
        logger.warn("Decoding incoming data as STUN message failed", e)
        return@adviseOnSpecificAddressPackets
      }
      // MAPPED_ADDRESS is preferred. When it is absent, the address comes from
      // TurnAttributeCollector.
      val mappedAddress = (msg.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
                          ?: TurnAttributeCollector.getMappedAddress(msg)
      val address = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info("Got mapped address for ${stunTurnUrl.protocol.name}: $address")
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace("Got mapped address for ${stunTurnUrl.protocol.name}: $address")
        }
      }
      loggedMappedAddress = true
      // The handler runs for every reply, which means once per answered ping.
      handler(address)
    }
  }
}
