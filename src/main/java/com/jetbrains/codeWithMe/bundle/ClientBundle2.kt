package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * Description of versions of both Gateway client & the IDE on a remote side
 *
 * `ignoredJreId` and `ignoredClientId` have been deprecated and replaced with `compatibleClientUrl` and `compatibleJreUrl`.
 */
@Serializable
data class ClientBundle2(
  /**
   * Simple versioning expression, but includes service identifiers (separated by '-') such as "EAP", "SNAPSHOT", etc.
   */
  val version: String,
  /**
   * Full path to compatible Gateway client archive
   */
  val compatibleClientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val ignoredClientId: String,
  /**
   * Full path to compatible JRE archive
   */
  val compatibleJreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val ignoredJreId: String?,
  /**
   * Names of modules supported on the remote side
   */
  val modules: Set<Module>,
  /**
   * Description of required plugins for the remote side.
   */
  val plugins: List<Plugin>? = null,
  val hash: String? = null,
  val extra: String? = null,
)
