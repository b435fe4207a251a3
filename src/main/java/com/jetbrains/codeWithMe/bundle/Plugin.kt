package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * A plugin by its id and version.
 */
@Serializable
data class Plugin(val id: String, val version: String)
