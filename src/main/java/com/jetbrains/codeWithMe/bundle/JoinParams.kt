/*
 * Immutable record of session-join settings, encoded and decoded by kotlinx.serialization, with
 * both URIs converted through ServerUriSerializer.
 */
package com.jetbrains.codeWithMe.bundle

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must appear in decoded input; the nullable ones default to null when
 * absent.
 */
@Serializable
data class JoinParams(
  val sessionId: String,
  val password: String? = null,
  @Serializable(with = ServerUriSerializer::class) val serverUri: URI,
  @Serializable(with = ServerUriSerializer::class) val relayUri: URI,
  val user: UserInfo? = null,
  val permissions: Set<Module>,
  val displayName: String? = null,
  val entries: List<Plugin>,
  val port: Int? = null,
  val settings: ConnectionSettings? = null,
)
