package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * An address a client connects to or downloads from, kept as the text it was given in.
 */
@Serializable(with = ConnectionSettingsSerializer::class)
data class ConnectionSettings(val address: String)
