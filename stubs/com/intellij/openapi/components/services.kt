// Stand-in for the host IDE platform's service lookup (com.intellij.openapi.components).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The instance registered with `Application.registerServiceInstance`; throws when none is. */
inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java)
  ?: throw IllegalStateException("Service ${T::class.java.name} is not registered")
