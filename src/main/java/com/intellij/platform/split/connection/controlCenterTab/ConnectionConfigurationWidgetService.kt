package com.intellij.platform.split.connection.controlCenterTab

/** Application service: whether the tab's settings are applied to the connection. */
class ConnectionConfigurationWidgetService {
  @Volatile
  var isEnabled: Boolean = false
}
