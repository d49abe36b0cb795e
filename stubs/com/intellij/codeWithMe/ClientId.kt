// Stand-in for the IDE's client id: this host keeps no per-client state, so a block runs as any client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /**
     * Ignores clientId; the IDE makes it current while action runs.
     */
    fun withClientId(clientId: ClientId, action: () -> Unit) = action()
  }
}
