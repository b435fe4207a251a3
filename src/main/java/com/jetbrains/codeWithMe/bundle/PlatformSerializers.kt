/*
 * Serializes PlatformInfo as a single os/arch string and parses it back by splitting at a slash.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [PlatformInfo] as one string, `os/arch`.
 */
object PlatformSerializers : KSerializer<PlatformInfo> {
  override val descriptor = PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.bundle.PlatformInfo", PrimitiveKind.STRING)

  /**
   * For os linux and arch x64 this writes linux/x64.
   */
  override fun serialize(encoder: Encoder, value: PlatformInfo) = encoder.encodeString("${value.os}/${value.arch}")

  override fun deserialize(decoder: Decoder): PlatformInfo {
    val text = decoder.decodeString()
    // Only the first slash counts: a/b/c gives os a and arch b/c, and linux/ gives an empty arch.
    val slash = text.indexOf('/')
    // Text without any slash fails decoding with SerializationException rather than producing a
    // partial PlatformInfo.
    if (slash < 0) throw SerializationException("Platform '$text' is not in the form os/arch")
    return PlatformInfo(text.substring(0, slash), text.substring(slash + 1))
  }
}
