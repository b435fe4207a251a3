package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.messages.Topic

/** Hears when the tab's settings are switched on or off. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> =
      Topic("connection configuration widget state", ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
