// Stand-in for the host IDE platform's message bus and its topics (com.intellij.util.messages).
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  override fun toString(): String = displayName
}

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  /** A listener that forwards every call to each subscriber of [topic], on the calling thread. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { self, method, args ->
      if (method.declaringClass == Any::class.java) {
        when (method.name) {
          "equals" -> self === args[0]
          "hashCode" -> System.identityHashCode(self)
          else -> "publisher of $topic"
        }
      }
      else {
        for (subscriber in subscribers[topic].orEmpty()) {
          try {
            method.invoke(subscriber, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            // Here the first handler that throws stops delivery to the remaining subscribers,
            // whereas IntelliJ's message bus still calls the other handlers when one of them
            // fails.
            throw e.targetException
          }
        }
        null
      }
    }
    return topic.listenerClass.cast(proxy)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  internal fun add(topic: Topic<*>, handler: Any) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  internal fun remove(topic: Topic<*>, handler: Any) {
    subscribers[topic]?.remove(handler)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.add(topic, handler)
  }

  fun disconnect() {
    for ((topic, handler) in subscriptions) bus.remove(topic, handler)
    subscriptions.clear()
  }
}
