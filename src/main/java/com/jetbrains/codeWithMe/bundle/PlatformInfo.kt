package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * Operating system and CPU architecture of one side, e.g. `linux` and `x64`.
 */
@Serializable(with = PlatformSerializers::class)
data class PlatformInfo(val os: String, val arch: String)
