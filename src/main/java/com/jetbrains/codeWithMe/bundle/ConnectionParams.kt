package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionParams(
    val sessionId: String,
    val userName: String,
    val kind: ConnectionKind,
    val alias: String? = null,
    val displayName: String? = null,
    val primaryAddress: ConnectionSettings,
    val secondaryAddress: ConnectionSettings,
    val secure: Boolean = false,
    val extraAddresses: List<ConnectionSettings>? = null,
    val fallbackAddress: ConnectionSettings? = null,
    val platformInfo: PlatformInfo? = null,
    val capabilities: Set<Module>? = null,
    val autoConnect: Boolean? = null,
    val clientVersion: String? = null,
    val properties: Map<String, String>? = null,
    val note: String? = null,
    val reconnect: Boolean? = null
)
