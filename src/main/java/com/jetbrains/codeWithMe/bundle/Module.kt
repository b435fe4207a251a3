package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * A module of the product, by name.
 */
@Serializable
data class Module(val name: String)
