/*
 * Declares a class whose only constructor is private, so no other code can create an instance.
 */
package com.intellij.platform.split.connection.socket

class NonInstantiable private constructor()
