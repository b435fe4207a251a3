package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Calls made through reflection: a caller names its method by an id and a key, and passes [d]'s arguments. */
object z {
  private val methods: Array<Method> = arrayOf(System::class.java.getMethod("currentTimeMillis"))

  private val arguments = arrayOfNulls<Any>(0)

  @JvmStatic
  fun d(): Array<Any?> = arguments

  @JvmStatic
  fun d(id: Long, key: Long): Method = methods[((id xor key) ushr 1).rem(methods.size).toInt()]
}
