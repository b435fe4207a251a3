package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * The user who joins a session.
 */
@Serializable
data class UserInfo(val name: String)
