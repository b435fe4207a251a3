package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration setting edited as a number ([value], as typed) and a [unit]. */
class ConnectionConfigDurationProperty(
  val name: String?,
  private val defaultValue: String,
  private val defaultUnit: DurationUnit,
) : ConnectionConfigProperty<ConnectionConfigDurationProperty.Entry> {
  val value: IProperty<String> = Property(defaultValue)
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  class Entry(val value: String, val unit: DurationUnit) {
    /** The duration, or null while the value is not a number. */
    fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)
  }

  override fun isDefault(): Boolean = value.value == defaultValue && unit.value == defaultUnit

  override fun reset() {
    value.set(defaultValue)
    unit.set(defaultUnit)
  }

  override fun subscribeOnChange(lifetime: Lifetime, handler: (Entry) -> Unit) {
    value.change.advise(lifetime) { handler(Entry(it, unit.value)) }
    unit.change.advise(lifetime) { handler(Entry(value.value, it)) }
  }
}
