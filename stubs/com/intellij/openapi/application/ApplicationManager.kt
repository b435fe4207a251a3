// Stand-in for the host IDE platform's application object with its message bus and services (com.intellij.openapi.application).
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class Application internal constructor() {
  val messageBus: MessageBus = MessageBus()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** Registers the instance that [getService] (and `service<T>()`) return for [serviceInterface]. */
  fun <T : Any> registerServiceInstance(serviceInterface: Class<T>, instance: T) {
    services[serviceInterface] = instance
  }

  fun <T : Any> getService(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
