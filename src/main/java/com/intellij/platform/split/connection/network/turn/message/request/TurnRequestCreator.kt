package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.openapi.diagnostic.Logger
import org.ice4j.message.Message
import org.ice4j.stack.TransactionID

/**
 * Creates STUN and TURN messages ready to be encoded: [create] builds the message for a new transaction ID
 * (XOR-encoded address attributes need it), which the message then carries.
 */
object TurnRequestCreator {
  private val logger = Logger.getInstance(TurnRequestCreator::class.java)

  fun <T : Message> create(name: String, create: (transactionId: ByteArray) -> T): T {
    val transactionId = TransactionID.createNewTransactionID().bytes
    val message = create(transactionId)
    message.transactionID = transactionId
    if (logger.isTraceEnabled) {
      logger.trace("Created $name message ${TransactionID.toString(transactionId)}")
    }
    return message
  }
}
