/*
 * Serializes ConnectionSettings as its bare address string, so the settings take the form of a
 * plain string in serialized data.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ConnectionSettingsSerializer : KSerializer<ConnectionSettings> {
  override val descriptor = PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.bundle.ConnectionSettings", PrimitiveKind.STRING)

  /**
   * Only the address is written; a data class with more fields would lose them here.
   */
  override fun serialize(encoder: Encoder, value: ConnectionSettings) = encoder.encodeString(value.address)

  /**
   * The decoded text becomes the address unchanged, with no parsing or checks.
   */
  override fun deserialize(decoder: Decoder) = ConnectionSettings(decoder.decodeString())
}
