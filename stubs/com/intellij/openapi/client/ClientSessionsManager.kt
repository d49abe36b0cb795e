// Stand-in for the IDE's client sessions: the host adds a session to `sessions` when a guest joins.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

enum class ClientKind { REMOTE }

class ClientProjectSession(val clientId: ClientId) : ComponentManager()

class ClientSessionsManager<T>(project: Project) {
  val sessions = mutableListOf<T>()

  /**
   * Ignores kind; the IDE returns only sessions of that kind.
   */
  fun getSessions(kind: ClientKind): List<T> = sessions
}
