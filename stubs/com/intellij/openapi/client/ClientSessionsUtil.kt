// Stand-in for the host IDE platform's client sessions (com.intellij.openapi.client).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  @Volatile
  private var currentSession: ClientAppSession? = null

  /** Registers the client the application currently serves. */
  @JvmStatic
  fun setCurrentClient(clientId: ClientId) {
    currentSession = ClientAppSession(clientId)
  }

  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession =
    currentSession ?: throw IllegalStateException("No current client session is registered")
}
