/*
 * Holds a client bundle description as an immutable, serializable record: IDs and builds for the
 * client and its JRE, optional ConnectionSettings locations, signatures, artifacts, modules and
 * channels, with no logic beyond what the data class and serializer generate.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.bundle.ConnectionSettings
import com.jetbrains.codeWithMe.bundle.Manifest
import com.jetbrains.codeWithMe.bundle.Module
import com.jetbrains.codeWithMe.bundle.PlatformInfo
import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * Properties with a null default may be left out of serialized input; the rest must be supplied,
 * and Kotlin code reading jreBuild or jreSignature fails to compile.
 */
@Serializable
data class ClientBundle (

    val clientId: String,

    val jreId: String,

    val compatibleClientUrl: ConnectionSettings? = null,

    val compatibleJreUrl: ConnectionSettings? = null,

    val clientBuild: String,

    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val jreBuild: String,

    val clientSignature: String?,

    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreSignature: String?,

    val manifest: Manifest? = null,

    val artifacts: List<ConnectionSettings>,

    val resourceUrl: ConnectionSettings? = null,

    val platform: PlatformInfo? = null,

    val modules: Set<Module>,

    val clientChannel: String? = null,

    val jreChannel: String? = null,

    val launcherUrl: ConnectionSettings? = null
)
