package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlin.time.DurationUnit

object ConnectionPropertyFactory {
  /** A named duration, zero by default, whose changes go to [onChange]. */
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    defaultUnit: DurationUnit,
    onChange: (ConnectionConfigDurationProperty.Entry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, "0", defaultUnit).apply { subscribeOnChange(lifetime, onChange) }

  /** A duration over a setting, starting at (and defaulting to) the setting's current [value], in milliseconds. */
  fun createDurationProperty(
    lifetime: Lifetime,
    value: Duration,
    onChange: (ConnectionConfigDurationProperty.Entry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(null, value.inWholeMilliseconds.toString(), DurationUnit.MILLISECONDS)
      .apply { subscribeOnChange(lifetime, onChange) }
}
