/*
 * Checks the kotlinx.serialization JSON form of the bundle types. Each value must decode back to
 * an equal value. With all fields set, ConnectionParams encodes 17 keys; with defaults omitted, it
 * encodes only the five fields that have no default. Decoding refuses an object that lacks any of
 * those five keys and names the missing key in the exception. It also refuses unknown keys, unless
 * the Json instance is set to ignore them.
 */
package com.jetbrains.codeWithMe.bundle

import java.net.URI
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BundleJsonTest {
  private val address = ConnectionSettings("tcp://localhost:5990")
  /**
   * Sets exactly the five fields that the third test shows to be required.
   */
  private val minimal = ConnectionParams("session-1", "alice", ConnectionKind.DIRECT, primaryAddress = address,
                                         secondaryAddress = ConnectionSettings("tcp://localhost:5991"))
  /**
   * Gives all 17 constructor parameters, so no field falls back to a default.
   */
  private val full = ConnectionParams(
    "session-2", "bob", ConnectionKind.RELAY, "bob-laptop", "Bob", address, ConnectionSettings("relay://localhost:7000"), true,
    listOf(ConnectionSettings("tcp://127.0.0.2:5990"), address), ConnectionSettings("tcp://localhost:6000"), PlatformInfo("linux", "x64"),
    setOf(Module("editor"), Module("terminal")), false, "2.1.0", mapOf("region" to "eu", "zone" to "a"), "first try", true)

  /**
   * Uses the default Json, so defaults equal to the given values are left out and must be restored
   * on decoding; the check relies on the types' equals.
   */
  private inline fun <reified T> roundTrip(value: T) = assertEquals(value, Json.decodeFromString<T>(Json.encodeToString(value)))

  @Test
  fun `connection params go through RecordSerializer and back with all fields`() {
    roundTrip(full)
    // 17 keys show that no field of full was left out for matching its default.
    assertEquals(17, Json.encodeToJsonElement(ConnectionParams.serializer(), full).jsonObject.size)
  }

  @Test
  fun `client bundles and join params round trip`() {
    val modules = setOf(Module("editor"))
    // The null arguments check that nullable fields also round trip.
    roundTrip(ClientBundle2("1.0", "https://localhost/client.zip", "c1", null, null, modules, listOf(Plugin("p", "1.2")), "abc"))
    roundTrip(ClientBundle("client", "jre", address, null, "241.1", "17.0", "sig", null, Manifest(mapOf("Main" to "x")),
                           listOf(address), null, PlatformInfo("mac", "arm64"), modules, "stable"))
    roundTrip(JoinParams("s", "pw", URI("https://localhost:8443/join"), URI("wss://localhost:9000/relay"), UserInfo("carol"),
                         modules, "Carol", listOf(Plugin("p", "1")), 8443, address))
  }

  @Test
  fun `defaults are omitted unless encoded, missing and unknown fields are refused`() {
    val json = Json.encodeToJsonElement(ConnectionParams.serializer(), minimal).jsonObject
    // Only the five required fields are written when defaults are omitted.
    assertEquals(5, json.size)
    assertEquals(minimal, Json.decodeFromJsonElement(ConnectionParams.serializer(), json))
    assertEquals(17, Json { encodeDefaults = true }.encodeToJsonElement(ConnectionParams.serializer(), minimal).jsonObject.size)

    for (key in json.keys) {
      // Removing one key at a time shows that each of the five is required and that the exception
      // names exactly the key removed.
      val missing = assertThrows<MissingFieldException> { Json.decodeFromJsonElement(ConnectionParams.serializer(), JsonObject(json - key)) }
      assertEquals(listOf(key), missing.missingFields)
    }

    val unknown = JsonObject(json + ("unexpected" to JsonPrimitive(1)))
    // The default Json refuses the extra key; the lenient instance below drops it and yields
    // minimal again.
    assertThrows<SerializationException> { Json.decodeFromJsonElement(ConnectionParams.serializer(), unknown) }
    assertEquals(minimal, Json { ignoreUnknownKeys = true }.decodeFromJsonElement(ConnectionParams.serializer(), unknown))
  }
}
