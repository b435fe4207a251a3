// Stand-in for the host IDE platform's client identifier (com.intellij.codeWithMe).
package com.intellij.codeWithMe

data class ClientId(val value: String)
