package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * Attributes of a client bundle's manifest, by name.
 */
@Serializable
data class Manifest(val attributes: Map<String, String>)
