/*
 * Keeps, per client session, the terminal widgets bound to it, keyed by backend connector; bind
 * and unbind edit that map, and getInstance returns the session's one instance.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import org.jetbrains.plugins.terminal.ShellTerminalWidget

/**
 * The terminals that one client session sees, by their connectors.
 */
class BackendTerminalHost(session: ClientProjectSession) {
  /**
   * Insertion order follows binding; binding a connector again replaces its widget.
   */
  private val bound = LinkedHashMap<BackendTtyConnector, ShellTerminalWidget>()
  /**
   * A read-only view of the live map, not a copy.
   */
  val terminals: Map<BackendTtyConnector, ShellTerminalWidget> get() = bound

  fun bind(widget: ShellTerminalWidget, connector: BackendTtyConnector) {
    bound[connector] = widget
  }

  fun unbind(connector: BackendTtyConnector) {
    bound.remove(connector)
  }

  companion object {
    fun getInstance(session: ClientProjectSession): BackendTerminalHost = session.service()
  }
}
