// Stand-in for the IDE's terminal widget interface.
package com.intellij.terminal.ui

import com.intellij.openapi.Disposable
import com.intellij.terminal.TerminalTitle
import com.jediterm.terminal.TtyConnector
import javax.swing.JComponent

interface TerminalWidget {
  val ttyConnectorAccessor: TtyConnectorAccessor
  val ttyConnector: TtyConnector?
    get() = ttyConnectorAccessor.ttyConnector
  val terminalTitle: TerminalTitle

  fun addNotification(notificationComponent: JComponent, disposable: Disposable)
}

class TtyConnectorAccessor {
  var ttyConnector: TtyConnector? = null

  /**
   * Drops consumer while no connector is set; the IDE runs it once one is.
   */
  fun executeWithTtyConnector(consumer: (TtyConnector) -> Unit) {
    ttyConnector?.let(consumer)
  }
}
