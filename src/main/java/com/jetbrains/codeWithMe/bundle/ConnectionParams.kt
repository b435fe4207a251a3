/*
 * Models the parameters of one connection and hooks them into kotlinx.serialization by hand.
 * Decoding goes through the secondary constructor. It gets a bitmask of the elements that were
 * read along with their raw values, checks the required ones through requireSeen, and uses
 * defaults for optional elements that were not read. Encoding goes through write$Self, which
 * writes elements by index in the primary constructor's field order. Element i, mask bit 1 shl i
 * and the i-th property must therefore stay aligned whenever fields are added or moved.
 */
@file:Suppress("DEPRECATION_ERROR")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Five properties have no default: sessionId, userName, kind, primaryAddress and secondaryAddress.
 * Every other property defaults to null, except secure, which defaults to false.
 */
@Serializable(with = RecordSerializer::class)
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
) {
    // The decoding constructor: bit i of seen is set when element i was read; a required element
    // that was not read is a missing field, an optional one takes its default.
    @Suppress("UNUSED_PARAMETER")
    constructor(
        seen: Int,
        sessionId: String?,
        userName: String?,
        kind: ConnectionKind?,
        alias: String?,
        displayName: String?,
        primaryAddress: ConnectionSettings?,
        secondaryAddress: ConnectionSettings?,
        secure: Boolean,
        extraAddresses: List<ConnectionSettings>?,
        fallbackAddress: ConnectionSettings?,
        platformInfo: PlatformInfo?,
        capabilities: Set<Module>?,
        autoConnect: Boolean?,
        clientVersion: String?,
        properties: Map<String, String>?,
        note: String?,
        reconnect: Boolean?,
        marker: SerializationConstructorMarker?
    ) : this(
        requireSeen(seen, sessionId),
        userName!!,
        kind!!,
        if (seen and 0x8 != 0) alias else null,
        if (seen and 0x10 != 0) displayName else null,
        primaryAddress!!,
        secondaryAddress!!,
        if (seen and 0x80 != 0) secure else false,
        if (seen and 0x100 != 0) extraAddresses else null,
        if (seen and 0x200 != 0) fallbackAddress else null,
        if (seen and 0x400 != 0) platformInfo else null,
        if (seen and 0x800 != 0) capabilities else null,
        if (seen and 0x1000 != 0) autoConnect else null,
        if (seen and 0x2000 != 0) clientVersion else null,
        if (seen and 0x4000 != 0) properties else null,
        if (seen and 0x8000 != 0) note else null,
        if (seen and 0x10000 != 0) reconnect else null
    )

    companion object {
        // 0x67 is binary 1100111, so bits 0, 1, 2, 5 and 6 are set, covering sessionId, userName,
        // kind, primaryAddress and secondaryAddress. A new property without a default needs its
        // bit added to this mask.
        private const val REQUIRED = 0x67

        // Runs as the first argument of the delegating this(...) call. A mask that lacks a
        // required bit therefore raises the missing-field exception before the !! on userName,
        // kind or the addresses can throw a NullPointerException. Example: seen = 0x27 lacks bit
        // 0x40, so 0x27 and 0x67 gives 0x27, which differs from 0x67, and the exception is raised
        // with that mask.
        private fun requireSeen(seen: Int, sessionId: String?): String {
            if (seen and REQUIRED != REQUIRED) throwMissingFieldException(seen, REQUIRED, RecordSerializer.descriptor)
            return sessionId!!
        }

        // Writes the elements in descriptor order; an optional one at its default only when the format encodes defaults.
        @JvmStatic
        fun `write$Self`(self: ConnectionParams, output: CompositeEncoder, desc: SerialDescriptor) {
            // Elements 0 to 2 and 5 to 6 have no default, so they are written unconditionally.
            output.encodeStringElement(desc, 0, self.sessionId)
            output.encodeStringElement(desc, 1, self.userName)
            output.encodeSerializableElement(desc, 2, ConnectionKind.serializer(), self.kind)
            // An optional element is skipped when it equals its default and the format does not
            // ask for defaults. A null alias is written as an explicit null only when
            // shouldEncodeElementDefault returns true.
            if (output.shouldEncodeElementDefault(desc, 3) || self.alias != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.alias)
            if (output.shouldEncodeElementDefault(desc, 4) || self.displayName != null) output.encodeNullableSerializableElement(desc, 4, String.serializer(), self.displayName)
            output.encodeSerializableElement(desc, 5, ConnectionSettingsSerializer, self.primaryAddress)
            output.encodeSerializableElement(desc, 6, ConnectionSettingsSerializer, self.secondaryAddress)
            // The default for secure is false, so with defaults off it is written only when true.
            // A decoder that never sees it rebuilds false because bit 0x80 stays clear.
            if (output.shouldEncodeElementDefault(desc, 7) || self.secure) output.encodeBooleanElement(desc, 7, self.secure)
            if (output.shouldEncodeElementDefault(desc, 8) || self.extraAddresses != null) output.encodeNullableSerializableElement(desc, 8, ListSerializer(ConnectionSettingsSerializer), self.extraAddresses)
            if (output.shouldEncodeElementDefault(desc, 9) || self.fallbackAddress != null) output.encodeNullableSerializableElement(desc, 9, ConnectionSettingsSerializer, self.fallbackAddress)
            if (output.shouldEncodeElementDefault(desc, 10) || self.platformInfo != null) output.encodeNullableSerializableElement(desc, 10, PlatformSerializers, self.platformInfo)
            if (output.shouldEncodeElementDefault(desc, 11) || self.capabilities != null) output.encodeNullableSerializableElement(desc, 11, SetSerializer(Module.serializer()), self.capabilities)
            if (output.shouldEncodeElementDefault(desc, 12) || self.autoConnect != null) output.encodeNullableSerializableElement(desc, 12, Boolean.serializer(), self.autoConnect)
            if (output.shouldEncodeElementDefault(desc, 13) || self.clientVersion != null) output.encodeNullableSerializableElement(desc, 13, String.serializer(), self.clientVersion)
            if (output.shouldEncodeElementDefault(desc, 14) || self.properties != null) output.encodeNullableSerializableElement(desc, 14, MapSerializer(String.serializer(), String.serializer()), self.properties)
            if (output.shouldEncodeElementDefault(desc, 15) || self.note != null) output.encodeNullableSerializableElement(desc, 15, String.serializer(), self.note)
            // This is the last element, index 16, which matches bit 0x10000 in the decoding
            // constructor.
            if (output.shouldEncodeElementDefault(desc, 16) || self.reconnect != null) output.encodeNullableSerializableElement(desc, 16, Boolean.serializer(), self.reconnect)
        }
    }
}
