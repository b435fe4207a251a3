package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * An address a client connects to or downloads from, kept as the text it was given in.
 */
@Serializable(with = ConnectionSettingsSerializer::class)
data class ConnectionSettings(val address: String) {
  companion object {
    // Element order of a sequentially written record; null: records are read by element index.
    val markers: IntArray? = null
  }
}
