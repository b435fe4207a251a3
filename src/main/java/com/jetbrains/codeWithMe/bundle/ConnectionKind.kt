package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * How a client reaches the host: straight to its address, or through a relay.
 */
@Serializable
enum class ConnectionKind { DIRECT, RELAY }
