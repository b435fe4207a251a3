/*
 * Converts ConnectionParams to and from any kotlinx.serialization format through a descriptor with
 * 17 elements. Building the object first unpacks two masked blobs into encoded strings, one per
 * slot. It then builds the descriptor by decoding the serial name and each element name through
 * decodeString, which caches each result by slot. On reading, deserialize either takes all
 * elements in index order or loops over whatever indices the decoder reports, and it records each
 * element read as a bit in a mask that goes to the ConnectionParams constructor with the values.
 * Writing hands field output to ConnectionParams.write$Self between beginStructure and
 * endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable

/**
 * The HIDDEN level stops Kotlin source from referring to this object by name.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object RecordSerializer : kotlinx.serialization.internal.GeneratedSerializer<ConnectionParams> {
  // Packed, still-encoded descriptor names and the cache of their decoded forms.
  private val encryptedNames: Array<String?>
  /**
   * Holds 21 slots, the same count as encryptedNames. A slot stays null until decodeString first
   * decodes it, and later calls for that slot return the stored string.
   */
  private val decodedNames: Array<String?>
  // Substitution table indexed by the first char of an encoded name.
  private val keyTable = intArrayOf(
      173, 130, 181, 231, 26, 191, 32, 176, 60, 162,
      29, 136, 124, 153, 145, 195, 78, 99, 38, 95,
      59, 134, 73, 74, 131, 14, 216, 141, 209, 105,
      116, 55, 140, 0, 170, 185, 83, 155, 127, 128,
      240, 18, 89, 238, 61, 166, 50, 76, 11, 53,
      241, 19, 208, 115, 87, 161, 79, 228, 137, 22,
      190, 15, 243, 135, 110, 180, 30, 230, 6, 223,
      24, 13, 224, 132, 196, 193, 204, 197, 159, 62,
      242, 16, 122, 220, 217, 101, 143, 199, 126, 165,
      157, 70, 2, 20, 232, 23, 168, 211, 54, 235,
      245, 71, 1, 45, 91, 109, 86, 160, 147, 156,
      129, 108, 5, 49, 221, 213, 67, 58, 92, 114,
      177, 198, 119, 194, 43, 68, 154, 175, 226, 113,
      192, 39, 118, 21, 85, 47, 164, 75, 8, 107,
      201, 179, 215, 80, 66, 10, 51, 149, 207, 219,
      100, 229, 251, 187, 225, 27, 252, 88, 139, 203,
      210, 7, 90, 233, 72, 253, 77, 31, 150, 222,
      42, 84, 104, 65, 146, 255, 182, 184, 93, 200,
      163, 250, 171, 189, 82, 106, 234, 52, 9, 94,
      206, 103, 37, 69, 218, 169, 244, 138, 152, 34,
      254, 28, 239, 41, 188, 236, 120, 151, 249, 12,
      144, 121, 102, 186, 98, 202, 214, 174, 227, 111,
      246, 97, 212, 25, 96, 125, 36, 158, 40, 81,
      148, 247, 248, 17, 56, 57, 44, 183, 237, 3,
      48, 142, 178, 33, 133, 123, 205, 35, 4, 63,
      167, 112, 64, 46, 172, 117,
  )
  /**
   * This is assigned once, in init. Because keyTable and the name arrays are declared above the
   * init block, they are already initialized when init calls decodeString. Moving init above them
   * would leave them null during that call.
   */
  private val generatedDescriptor: kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
  /**
   * Returns the same descriptor instance on every call, so deserialize and serialize see the same
   * element names and indices.
   */
  override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor get() = generatedDescriptor
  /**
   * Position i in this array must be the serializer for element i. That is the same order the
   * descriptor's addElement calls use and the same one both decode paths in deserialize use.
   * Reordering any one of the three breaks the mapping.
   */
  override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
      kotlinx.serialization.internal.StringSerializer, // 0
      kotlinx.serialization.internal.StringSerializer, // 1
      com.jetbrains.codeWithMe.bundle.ConnectionKind.serializer(), // 2
      kotlinx.serialization.internal.StringSerializer.nullable, // 3
      kotlinx.serialization.internal.StringSerializer.nullable, // 4
      ConnectionSettingsSerializer, // 5
      ConnectionSettingsSerializer, // 6
      kotlinx.serialization.internal.BooleanSerializer, // 7
      kotlinx.serialization.internal.ArrayListSerializer(ConnectionSettingsSerializer).nullable, // 8
      ConnectionSettingsSerializer.nullable, // 9
      PlatformSerializers.nullable, // 10
      kotlinx.serialization.internal.LinkedHashSetSerializer(com.jetbrains.codeWithMe.bundle.Module.serializer()).nullable, // 11
      kotlinx.serialization.internal.BooleanSerializer.nullable, // 12
      kotlinx.serialization.internal.StringSerializer.nullable, // 13
      kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer).nullable, // 14
      kotlinx.serialization.internal.StringSerializer.nullable, // 15
      kotlinx.serialization.internal.BooleanSerializer.nullable, // 16
  )

  /**
   * Reads the 17 elements into locals, tracks which ones were seen in bitMask0, then builds the
   * result through the constructor that takes the mask.
   */
  override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ConnectionParams {
    val localDesc = descriptor
    // Passes descriptor rather than localDesc, but both refer to the same instance, so either
    // works.
    val input = decoder.beginStructure(descriptor)
    // Bit i is set once element i is read. A full sequential read yields 0x1FFFF. Input holding
    // only elements 0, 1, 2, 5 and 6 yields 0x1 | 0x2 | 0x4 | 0x20 | 0x40 = 0x67.
    var bitMask0 = 0
    var local0: String? = null
    var local1: String? = null
    var local2: com.jetbrains.codeWithMe.bundle.ConnectionKind? = null
    var local3: String? = null
    var local4: String? = null
    var local5: com.jetbrains.codeWithMe.bundle.ConnectionSettings? = null
    var local6: com.jetbrains.codeWithMe.bundle.ConnectionSettings? = null
    // Element 7 is a non-null Boolean, so it starts at false instead of null. Its bit in the mask,
    // not this value, shows whether it was actually present.
    var local7 = false
    var local8: List<com.jetbrains.codeWithMe.bundle.ConnectionSettings>? = null
    var local9: com.jetbrains.codeWithMe.bundle.ConnectionSettings? = null
    var local10: com.jetbrains.codeWithMe.bundle.PlatformInfo? = null
    var local11: Set<com.jetbrains.codeWithMe.bundle.Module>? = null
    var local12: Boolean? = null
    var local13: String? = null
    var local14: Map<String, String>? = null
    var local15: String? = null
    var local16: Boolean? = null
    var end = false
    var index = 0
    try {
      // When the decoder reports sequential mode, all 17 elements are read in index order with no
      // index lookups, so every bit ends up set.
      if (input.decodeSequentially()) {
        local0 = input.decodeStringElement(localDesc, 0)
        bitMask0 = bitMask0 or 0x1
        local1 = input.decodeStringElement(localDesc, 1)
        bitMask0 = bitMask0 or 0x2
        // The current local, still null at this point, is passed as the previous value that
        // decodeSerializableElement accepts.
        local2 = input.decodeSerializableElement(localDesc, 2, com.jetbrains.codeWithMe.bundle.ConnectionKind.serializer(), local2)
        bitMask0 = bitMask0 or 0x4
        local3 = input.decodeNullableSerializableElement(localDesc, 3, kotlinx.serialization.internal.StringSerializer, local3)
        bitMask0 = bitMask0 or 0x8
        local4 = input.decodeNullableSerializableElement(localDesc, 4, kotlinx.serialization.internal.StringSerializer, local4)
        bitMask0 = bitMask0 or 0x10
        local5 = input.decodeSerializableElement(localDesc, 5, ConnectionSettingsSerializer, local5)
        bitMask0 = bitMask0 or 0x20
        local6 = input.decodeSerializableElement(localDesc, 6, ConnectionSettingsSerializer, local6)
        bitMask0 = bitMask0 or 0x40
        local7 = input.decodeBooleanElement(localDesc, 7)
        bitMask0 = bitMask0 or 0x80
        local8 = input.decodeNullableSerializableElement(localDesc, 8, kotlinx.serialization.internal.ArrayListSerializer(ConnectionSettingsSerializer), local8)
        bitMask0 = bitMask0 or 0x100
        local9 = input.decodeNullableSerializableElement(localDesc, 9, ConnectionSettingsSerializer, local9)
        bitMask0 = bitMask0 or 0x200
        local10 = input.decodeNullableSerializableElement(localDesc, 10, PlatformSerializers, local10)
        bitMask0 = bitMask0 or 0x400
        local11 = input.decodeNullableSerializableElement(localDesc, 11, kotlinx.serialization.internal.LinkedHashSetSerializer(com.jetbrains.codeWithMe.bundle.Module.serializer()), local11)
        bitMask0 = bitMask0 or 0x800
        local12 = input.decodeNullableSerializableElement(localDesc, 12, kotlinx.serialization.internal.BooleanSerializer, local12)
        bitMask0 = bitMask0 or 0x1000
        local13 = input.decodeNullableSerializableElement(localDesc, 13, kotlinx.serialization.internal.StringSerializer, local13)
        bitMask0 = bitMask0 or 0x2000
        local14 = input.decodeNullableSerializableElement(localDesc, 14, kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer), local14)
        bitMask0 = bitMask0 or 0x4000
        local15 = input.decodeNullableSerializableElement(localDesc, 15, kotlinx.serialization.internal.StringSerializer, local15)
        bitMask0 = bitMask0 or 0x8000
        local16 = input.decodeNullableSerializableElement(localDesc, 16, kotlinx.serialization.internal.BooleanSerializer, local16)
        bitMask0 = bitMask0 or 0x10000
      } else {
        // Loops until decodeElementIndex returns -1. Any index outside 0..16 throws
        // UnknownFieldException, and the catch below rethrows it.
        while (!end) {
          index = input.decodeElementIndex(localDesc)
          when (index) {
            -1 -> end = true
            0 -> {
              local0 = input.decodeStringElement(localDesc, 0)
              bitMask0 = bitMask0 or 0x1
            }
            1 -> {
              local1 = input.decodeStringElement(localDesc, 1)
              bitMask0 = bitMask0 or 0x2
            }
            2 -> {
              // If an index arrives twice, the later value replaces the local while the local's
              // current value is handed in as the previous value, and the bit simply stays set.
              local2 = input.decodeSerializableElement(localDesc, 2, com.jetbrains.codeWithMe.bundle.ConnectionKind.serializer(), local2)
              bitMask0 = bitMask0 or 0x4
            }
            3 -> {
              local3 = input.decodeNullableSerializableElement(localDesc, 3, kotlinx.serialization.internal.StringSerializer, local3)
              bitMask0 = bitMask0 or 0x8
            }
            4 -> {
              local4 = input.decodeNullableSerializableElement(localDesc, 4, kotlinx.serialization.internal.StringSerializer, local4)
              bitMask0 = bitMask0 or 0x10
            }
            5 -> {
              local5 = input.decodeSerializableElement(localDesc, 5, ConnectionSettingsSerializer, local5)
              bitMask0 = bitMask0 or 0x20
            }
            6 -> {
              local6 = input.decodeSerializableElement(localDesc, 6, ConnectionSettingsSerializer, local6)
              bitMask0 = bitMask0 or 0x40
            }
            7 -> {
              // decodeBooleanElement returns a plain Boolean, so this element takes no previous
              // value, unlike the nullable elements.
              local7 = input.decodeBooleanElement(localDesc, 7)
              bitMask0 = bitMask0 or 0x80
            }
            8 -> {
              local8 = input.decodeNullableSerializableElement(localDesc, 8, kotlinx.serialization.internal.ArrayListSerializer(ConnectionSettingsSerializer), local8)
              bitMask0 = bitMask0 or 0x100
            }
            9 -> {
              local9 = input.decodeNullableSerializableElement(localDesc, 9, ConnectionSettingsSerializer, local9)
              bitMask0 = bitMask0 or 0x200
            }
            10 -> {
              local10 = input.decodeNullableSerializableElement(localDesc, 10, PlatformSerializers, local10)
              bitMask0 = bitMask0 or 0x400
            }
            11 -> {
              local11 = input.decodeNullableSerializableElement(localDesc, 11, kotlinx.serialization.internal.LinkedHashSetSerializer(com.jetbrains.codeWithMe.bundle.Module.serializer()), local11)
              bitMask0 = bitMask0 or 0x800
            }
            12 -> {
              local12 = input.decodeNullableSerializableElement(localDesc, 12, kotlinx.serialization.internal.BooleanSerializer, local12)
              bitMask0 = bitMask0 or 0x1000
            }
            13 -> {
              local13 = input.decodeNullableSerializableElement(localDesc, 13, kotlinx.serialization.internal.StringSerializer, local13)
              bitMask0 = bitMask0 or 0x2000
            }
            14 -> {
              local14 = input.decodeNullableSerializableElement(localDesc, 14, kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer), local14)
              bitMask0 = bitMask0 or 0x4000
            }
            15 -> {
              local15 = input.decodeNullableSerializableElement(localDesc, 15, kotlinx.serialization.internal.StringSerializer, local15)
              bitMask0 = bitMask0 or 0x8000
            }
            16 -> {
              local16 = input.decodeNullableSerializableElement(localDesc, 16, kotlinx.serialization.internal.BooleanSerializer, local16)
              bitMask0 = bitMask0 or 0x10000
            }
            else -> throw UnknownFieldException(index)
          }
        }
      }
    } catch(e: UnknownFieldException) {
      // unwrapFieldException returns the exception it receives, so the unknown-field error
      // propagates unchanged.
      throw unwrapFieldException(e)
    }
    // Reached only after the element loop or sequential block completes without throwing; a thrown
    // exception skips endStructure.
    input.endStructure(localDesc)
    // The constructor receives the mask first, then the 17 locals in index order, then a final
    // null.
    return ConnectionParams(
      bitMask0,
      local0,
      local1,
      local2,
      local3,
      local4,
      local5,
      local6,
      local7,
      local8,
      local9,
      local10,
      local11,
      local12,
      local13,
      local14,
      local15,
      local16,
      null,
    )
  }

  /**
   * Writing the fields is left to write$Self, and this method only opens and closes the structure
   * around it.
   */
  override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ConnectionParams) {
    val localDesc = descriptor
    val output = encoder.beginStructure(localDesc)
    // Nothing may be written to output after endStructure, so all field output has to happen
    // inside this call.
    ConnectionParams.`write$Self`(value, output, localDesc)
    output.endStructure(localDesc)
  }

  /**
   * Returns its argument unchanged, so the catch block in deserialize rethrows the same exception
   * object.
   */
  private fun unwrapFieldException(e: UnknownFieldException): kotlinx.serialization.SerializationException = e

  // Decodes and caches one of the packed descriptor names; id selects the slot, key and seed the XOR stream.
  private fun decodeString(id: Int, key: Int, seed: Int): String {
    // The XOR folds id and seed into a 16-bit index. The result must name one of the 21 slots,
    // otherwise the array access below throws.
    val slot = (id xor seed xor 0xffff969b.toInt()) and 0xffff
    decodedNames[slot]?.let { return it }
    // The !! requires init to have filled this slot before any call reaches it.
    val chars = encryptedNames[slot]!!.toCharArray()
    // keyTable has 256 entries, and masking the first char's code with 0xff keeps the index within
    // 0..255.
    val shift = keyTable[chars[0].code and 0xff]
    val mixed = key xor seed
    // evenKey comes from the low byte of key xor seed, less the table shift, wrapped into 0..255.
    // For example, a low byte of 10 with a shift of 30 gives -20, which becomes 236.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // oddKey uses the second byte of key xor seed, bits 8..15, with the same shift and the same
    // wraparound.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Chars at even and odd positions use separate running keys, so each char depends on the
    // decoded chars before it that share its parity.
    for (k in chars.indices) {
      if (k % 2 == 0) {
        chars[k] = (chars[k].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3, then mixes in the char just decoded. For example, a
        // key of 0x01 rotates to 0x20 before the XOR.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
      } else {
        chars[k] = (chars[k].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
      }
    }
    // Interning makes equal decoded names share one String instance. Storing the result means a
    // later call for this slot returns without decoding again.
    val result = String(chars).intern()
    decodedNames[slot] = result
    return result
  }

  /**
   * Unpacking must run before any decodeString call, because decodeString reads encryptedNames and
   * writes decodedNames.
   */
  init {
    // Two packed blobs; each chunk is XOR-masked and followed by the length of the next one.
    val unpacked = arrayOfNulls<String>(21)
    var count = 0
    val blobs = arrayOf("\u009c\u00e4Bt\u0004#\u00f8\u0001\u009c\u0001\u009c0\u0095M\u00a4H\u00d7\u008ftE\u00e3\u0093d\u00b8\u00b3G\u0017\u0089\u00fd\u009b\u00e9\u00db)Hw\u007di\u00ed\u00bb \u00d7.\u0003G\u0003d\u00f8\u007f<[w\u00e4sk\u00a3J((\u00bd3\u0009~\u0010\u00d5\u00f5'\u00c4\u0013L@\u0008\u009a\u00af\u0099\u00d7]\u00af\u009c\u00c2\u0004\u005c\u00b3\u0097\u001b\u0005\u00221\u0014\u00eb\u005c\u000b\u00e5QSS\u00f2\u007d\u001b\u00b3\u00b1\u00e8S\u000b<WZ\u0084\u00a7_\u0024n\u00ec\u00f6j\u0010i@'\u00e3l\u0092\u0092\u00d7\u0083\u00f3\u000f\u009as\u0003>?\u0006l\u00ccG\u009d\u00a4\u0016\u000eq\u00d5\u00e7\u00f2\u008e+%w\u00db\u0017y\u00b1_\u0085\u000f\u0004\u00072\u008c,\u0019\u0015\u001a\u0009Ua\u00d9\u00a9\u00a9\u0090\u000c\u001ec\u00a8\u00b4\u00d7\u000b\u00ff\u0091o\u00e8\u00a68\u000c\u0015\u0003\u00a9\u0001\u00c0\u000c\u0087\u00b3\u0080/\u00c2;\u000b\u000b\u00dd,B\u00d5\u00ad\u0022Fg|\u001c\u000dc\u00f8~\u00d6\u000co\u00a9m>c\u00df\u00f7\u00d9", "Mt:y\u00bf\u00dda\u0007\u00a0U\u0004\u00ff\u00b8\u00aaK\u000dy\u00cb\u0094v%\u00d7\u00f4\u00b5\u00ec\u00d8\u00e0\u00c4_")
    // Gives the length of the first chunk in each blob. After each chunk, one char holds the
    // length of the next chunk as its code.
    val firstLengths = intArrayOf(7, 10)
    val blobSeeds = intArrayOf(65, 28)
    // Each char is XORed with its blob's seed and mask[k % 7], where k is its position within the
    // chunk. At position 8 of a chunk from the first blob, that is 65 xor 35 = 98.
    val mask = intArrayOf(91, 35, 118, 64, 78, 105, 125)
    for (part in blobs.indices) {
      val blob = blobs[part]
      var chunkLength = firstLengths[part]
      var pos = 0
      while (true) {
        // The substring bounds assume the declared length fits in the rest of the blob; a chunk
        // running past the end throws.
        val chars = blob.substring(pos, pos + chunkLength).toCharArray()
        for (k in chars.indices) {
          chars[k] = (chars[k].code xor (blobSeeds[part] xor mask[k % 7])).toChar()
        }
        // Interning is used here as well, and count moves to the next free slot.
        unpacked[count++] = String(chars).intern()
        pos += chunkLength
        // A blob must end exactly at a chunk boundary. Otherwise the next read takes a length from
        // the middle of data.
        if (pos >= blob.length) break
        // The length char is taken unmasked, and pos then skips past it to the start of the next
        // chunk.
        chunkLength = blob[pos].code
        pos++
      }
    }
    // Assigned only after both blobs are fully unpacked, so decodeString never sees a partly
    // filled array.
    encryptedNames = unpacked
    // Starts with every slot empty, so each name is decoded on first use.
    decodedNames = arrayOfNulls(21)
    // Converting the Long to Int keeps its low 32 bits, which then act as the shared seed in every
    // decodeString call below.
    val seed = 33471634457142L.toInt()
    // The descriptor takes a decoded serial name, this serializer as the one that generates it,
    // and an element count of 17 that must match the addElement calls below.
    generatedDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(decodeString(-954320670 - -7116, -954320670 - -6440, seed), this, 17).apply {
      // Call order sets element indices 0 through 16. The Boolean marks an element as optional:
      // elements 0, 1, 2, 5 and 6 are required, and the rest are optional.
      this.addElement(decodeString(-954320670 - -7111, 954320670 + 1820, seed), false)
      this.addElement(decodeString(-954320670 - -7110, -954320670 - -10751, seed), false)
      this.addElement(decodeString(-954320670 - -7113, -954320670 - 9839, seed), false)
      this.addElement(decodeString(-954320670 - -7112, -954320670 - -5052, seed), true)
      this.addElement(decodeString(-954320670 - -7107, -954320670 - 11196, seed), true)
      this.addElement(decodeString(-954320670 - -7106, -954320670 - 9958, seed), false)
      this.addElement(decodeString(-954320670 - -7109, 954320670 + 6085, seed), false)
      this.addElement(decodeString(-954320670 - -7108, 954320670 + 13387, seed), true)
      this.addElement(decodeString(-954320670 - -7103, 954320670 - 6534, seed), true)
      this.addElement(decodeString(-954320670 - -7102, 954320670 - 3140, seed), true)
      this.addElement(decodeString(-954320670 - -7105, -954320670 - -3286, seed), true)
      this.addElement(decodeString(-954320670 - -7104, -954320670 - 14281, seed), true)
      this.addElement(decodeString(-954320670 - -7131, 954320670 + 10439, seed), true)
      this.addElement(decodeString(-954320670 - -7130, -954320670 - -17908, seed), true)
      this.addElement(decodeString(-954320670 - -7133, 954320670 - 12925, seed), true)
      this.addElement(decodeString(-954320670 - -7132, 954320670 + 12544, seed), true)
      this.addElement(decodeString(-954320670 - -7127, 954320670 - 4282, seed), true)
    }
  }
}
