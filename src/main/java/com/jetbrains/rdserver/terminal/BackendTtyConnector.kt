package com.jetbrains.rdserver.terminal

import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/**
 * The connector of a terminal on the backend: the shell's own connector, with whether it is shared with the guests,
 * and under which session id.
 */
class BackendTtyConnector(connector: TtyConnector) : TtyConnector by connector {
  /**
   * False until shareTerminal; stopSharingTerminal sets it back.
   */
  val shared = Property(false)
  val lifetime = Lifetime()
  /**
   * Null until shared; then the id given when sharing.
   */
  var sessionId: String? = null
}
