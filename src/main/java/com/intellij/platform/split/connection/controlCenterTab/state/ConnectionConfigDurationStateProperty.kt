package com.intellij.platform.split.connection.controlCenterTab.state

import kotlin.time.DurationUnit

/** A duration setting as the tab's state saves it. */
class ConnectionConfigDurationStateProperty(
  var value: Long = 0,
  var unit: DurationUnit = DurationUnit.MILLISECONDS,
)
