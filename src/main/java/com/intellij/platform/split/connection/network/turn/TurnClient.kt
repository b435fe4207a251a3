/*
 * Speaks TURN to one server over a shared UDP socket. Each request gets a fresh transaction ID and
 * a future in pendingResponses, is sent, and is awaited until onServerPacket completes that future
 * or the 5-second timeout raises TurnError. Long-term credentials use the realm and nonce of the
 * server's last 401 or 438 answer, kept in challenge and attached by withCredentials; the ice4j
 * credentials authority derives its key from the same realm. A successful allocation creates
 * activeAllocation on a nested lifetime and launches the keep-alive loop on it. createPermission,
 * channelBind and refreshAllocation retry once on a stale nonce.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.TurnAllocation
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.RequestedTransportAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.CredentialsAuthority
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/**
 * TURN client (RFC 5766) over [socket] to [server], with the long-term credentials [username] and [password].
 *
 * [allocate] makes an allocation; while it lives, [KeepAliveThreadLambda] refreshes it and the channel bindings
 * of [socket] every [refreshDelay] when their refresh is due. A channel binding lives [channelLifetime] on the server.
 * A request the server refuses ends in [TurnError].
 */
class TurnClient(
  private val lifetime: Lifetime,
  val socket: TurnDatagramSocketWrapper,
  private val server: StunTurnUrl,
  private val username: String,
  private val password: String,
  private val refreshDelay: Duration = 1.minutes,
  private val channelLifetime: Duration = 10.minutes,
) {
  /**
   * Only cleared here, when the allocation lifetime ends or the keep-alive coroutine exits.
   */
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  /** Peer addresses the server has permitted */
  val permissions: MutableSet<InetAddress> = ConcurrentHashMap.newKeySet()

  /**
   * The host is resolved once, at construction; without a port, portNotNull gives 3478.
   */
  private val serverAddress = InetSocketAddress(InetAddress.getByName(server.host), server.portNotNull)
  private val stunStack = StunStack()
  /**
   * Keyed by the transaction ID as a string; entries are removed when sendRequest returns or
   * throws, so late answers find nothing.
   */
  private val pendingResponses = ConcurrentHashMap<String, CompletableFuture<Message>>()

  @Volatile
  private var activeAllocation: TurnAllocation? = null

  /** REALM and NONCE of the server's last challenge */
  @Volatile
  private var challenge: Pair<ByteArray, ByteArray>? = null

  init {
    stunStack.credentialsManager.registerAuthority(object : CredentialsAuthority {
      override fun getLocalKey(username: String?): ByteArray? = null

      override fun getRemoteKey(username: String?, media: String?): ByteArray? {
        // Before any challenge there is no realm, so no key is given; other usernames also get
        // null.
        val realm = challenge?.first ?: return null
        if (username != this@TurnClient.username) return null
        // The long-term key is MD5 of "username:realm:password", using the realm from the latest
        // challenge.
        return MessageDigest.getInstance("MD5").digest("$username:${String(realm)}:$password".toByteArray())
      }

      override fun checkLocalUserName(username: String?): Boolean = false
    })
    lifetime.onTermination { stunStack.shutDown() }
    socket.adviseOnSpecificAddressPackets(lifetime, serverAddress, ::onServerPacket)
  }

  fun getActiveAllocationOrNull(): TurnAllocation? = activeAllocation

  /**
   * Allocates a relayed address; a 401 challenge is answered with the credentials.
   */
  suspend fun allocate(): TurnAllocation {
    // The transaction ID argument is ignored; the allocate request needs no XOR-encoded attribute.
    val create = { _: ByteArray -> MessageFactory.createAllocateRequest(RequestedTransportAttribute.UDP, false) }
    val response = sendRequest("allocate", create)
    // The first attempt carries no credentials; on 401 the realm and nonce are stored and the
    // request is sent once more with them, and a second refusal throws TurnError.
    if (response.errorCode() == ErrorCodeAttribute.UNAUTHORIZED) {
      logger.debug("allocate: $server asks for credentials, retrying with them")
      updateChallenge(response)
      AllocateWithAuthTurnRequest(this)(successOrThrow("allocate", sendRequest("allocate") { create(it).withCredentials() }))
    }
    else {
      AllocateTurnRequest(this)(successOrThrow("allocate", response))
    }
    // Returns whatever activeAllocation holds after the handler ran; the !! throws if it is still
    // null.
    return activeAllocation!!
  }

  suspend fun createPermission(peerAddress: TransportAddress) {
    val handler = CreatePermissionRequest(this, peerAddress)
    // The same handler object receives the success whether or not the nonce had to be renewed.
    sendWithCredentials("createPermission", handler::invoke, handler::invoke) {
      MessageFactory.createCreatePermissionRequest(peerAddress, it)
    }
  }

  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    sendWithCredentials(
      "channelBind",
      ChannelBindRequest(this, channelNumber, peerAddress)::invoke,
      ChannelBindWithNonceRequest(this, channelNumber, peerAddress)::invoke,
    ) {
      MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it)
    }
  }

  suspend fun refreshAllocation() {
    sendWithCredentials(
      "refresh",
      TurnClientRefreshAllocationRequest(this)::invoke,
      TurnClientRefreshWithNonceRequest(this)::invoke,
    ) {
      MessageFactory.createRefreshRequest()
    }
  }

  internal fun activateAllocationFromSuccessResponse(message: Message) {
    // The address in XOR-RELAYED-ADDRESS is decoded with the response's own transaction ID.
    val relayedAddress = (message.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute)
      .getAddress(message.transactionID)
    // Nested in the client's lifetime, so ending the client also ends this allocation and its
    // keep-alive coroutine.
    val allocationLifetime = lifetime.createNested()
    val allocation = TurnAllocation(relayedAddress, allocationLifetime, TurnAttributeCollector.getLifetime(message))
    activeAllocation = allocation
    logger.info("Allocated relayed address $relayedAddress on $server, lifetime ${TurnAttributeCollector.getLifetime(message)}")

    val keepAlive = KeepAliveThreadLambda(this, allocationLifetime, refreshDelay)
    // Resetting in both places leaves the flag false whether the lifetime ends first or the loop
    // returns or throws.
    allocationLifetime.onTermination { isKeepAliveThreadRunning.set(false) }
    allocationLifetime.launch(Dispatchers.IO) {
      try {
        keepAlive(this)
      }
      finally {
        isKeepAliveThreadRunning.set(false)
      }
    }
  }

  internal fun updateAllocationLifetime(grantedLifetime: Duration) {
    // Does nothing while there is no allocation.
    activeAllocation?.updateLifetimeFromNow(grantedLifetime)
  }

  internal fun updatePeerPermissions(peerAddress: TransportAddress) {
    // Only the IP is kept, so a permission covers every port of that peer host.
    permissions.add(peerAddress.address)
  }

  internal fun getOrPutChannelInfo(channelNumber: Char, peerAddress: TransportAddress): ChannelInfo {
    // An existing entry for the number is kept even if the peer differs; a new one has
    // expiresAtMillis 0, so isRefreshRequired is already true, e.g. now >= 0 - 300000.
    return socket.peersByChannel.computeIfAbsent(channelNumber) { ChannelInfo(channelNumber, peerAddress, channelLifetime) }
  }

  /**
   * Sends a request with the credentials; a stale nonce (438) is replaced by the server's new one
   * and the request is sent again, its success going to [onSuccessWithNewNonce].
   */
  private suspend fun sendWithCredentials(
    name: String,
    onSuccess: suspend (Message) -> Message,
    onSuccessWithNewNonce: suspend (Message) -> Message,
    create: (ByteArray) -> Request,
  ): Message {
    val response = sendRequest(name) { create(it).withCredentials() }
    // Any error other than 438, a 401 among them, goes straight to successOrThrow and raises
    // TurnError.
    if (response.errorCode() != ErrorCodeAttribute.STALE_NONCE) {
      return onSuccess(successOrThrow(name, response))
    }
    logger.debug("$name: nonce of $server is stale, retrying with the new one")
    updateChallenge(response)
    // Only one retry: a second stale nonce or any refusal throws.
    return onSuccessWithNewNonce(successOrThrow(name, sendRequest(name) { create(it).withCredentials() }))
  }

  private suspend fun sendRequest(name: String, create: (ByteArray) -> Request): Message {
    val request = TurnRequestCreator.create(name, create)
    // A string key is used because byte arrays are compared by identity in a map.
    val transactionId = TransactionID.toString(request.transactionID)
    val responseFuture = CompletableFuture<Message>()
    // The future is registered before sending so a fast answer cannot arrive with nothing waiting.
    pendingResponses[transactionId] = responseFuture
    try {
      logger.debug("$name: sending request $transactionId to $server")
      socket.send(request.encode(stunStack), serverAddress)
      return withTimeout(RESPONSE_TIMEOUT) {
        TurnClientSendRequestResponse(responseFuture)(this)
      }
    }
    catch (e: TimeoutCancellationException) {
      // Turns the coroutine timeout into a TurnError that names the request and keeps the cause.
      throw TurnError("$name: no response from $server within $RESPONSE_TIMEOUT", e)
    }
    finally {
      pendingResponses.remove(transactionId)
    }
  }

  private fun onServerPacket(bytes: ByteArray) {
    val message = try {
      Message.decode(bytes, 0, bytes.size)
    }
    catch (e: StunException) {
      logger.debug("Skipping a packet from $server that is not a STUN message: ${e.message}")
      return
    }
    // Answers to no pending request, such as ones arriving after a timeout, are dropped.
    val responseFuture = pendingResponses[TransactionID.toString(message.transactionID)]
    if (responseFuture == null) {
      logger.debug("Skipping ${message.name} from $server: no request is waiting for it")
      return
    }
    // A duplicate answer is ignored, since complete has no effect on an already completed future.
    responseFuture.complete(message)
  }

  private fun Request.withCredentials(): Request {
    // Without a stored challenge the request goes out unchanged.
    val (realm, nonce) = challenge ?: return this
    MessageFactory.addLongTermCredentialAttributes(this, username.toByteArray(), realm, nonce)
    return this
  }

  private fun updateChallenge(response: Message) {
    // Both REALM and NONCE must be present; the casts throw otherwise.
    val realm = (response.getAttribute(Attribute.REALM) as RealmAttribute).realm
    val nonce = (response.getAttribute(Attribute.NONCE) as NonceAttribute).nonce
    challenge = realm to nonce
  }

  /**
   * Null when the message carries no ERROR-CODE attribute.
   */
  private fun Message.errorCode(): Char? = (getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)?.errorCode

  private fun successOrThrow(name: String, response: Message): Message {
    if (Message.isSuccessResponseType(response.messageType)) return response
    val error = response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute
    // Without an ERROR-CODE attribute the message reads "null null".
    throw TurnError("$name: refused by $server with ${error?.errorCode?.code} ${error?.reasonPhrase}")
  }

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)

    private val RESPONSE_TIMEOUT = 5.seconds
  }
}
