package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime

/** A setting of the Control Center tab, holding a value of type [T]. */
interface ConnectionConfigProperty<T> {
  fun isDefault(): Boolean

  /** Returns the setting to its default. */
  fun reset()

  /** Calls [handler] with the value after each change. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit)
}
