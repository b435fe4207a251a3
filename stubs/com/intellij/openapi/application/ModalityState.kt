// Stand-in for the host IDE platform's modality state (com.intellij.openapi.application).
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    private val ANY = ModalityState("ANY")

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

private class ModalityStateElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

/** The modality state as a coroutine context element. */
fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)
