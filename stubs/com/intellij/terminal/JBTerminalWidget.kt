// Stand-in for the IDE's terminal widget: a Swing panel that runs no shell process.
package com.intellij.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.terminal.ui.TtyConnectorAccessor
import javax.swing.JComponent
import javax.swing.JPanel

open class JBTerminalWidget : JPanel(), TerminalWidget {
  override val ttyConnectorAccessor = TtyConnectorAccessor()
  override val terminalTitle = TerminalTitle()

  override fun addNotification(notificationComponent: JComponent, disposable: Disposable) {
    add(notificationComponent)
    Disposer.register(disposable) { remove(notificationComponent) }
  }

  companion object {
    fun asJediTermWidget(widget: TerminalWidget): JBTerminalWidget? = widget as? JBTerminalWidget
  }
}

data class TerminalTitleState(val applicationTitle: String? = null)

class TerminalTitle {
  var state = TerminalTitleState()
    private set

  fun change(block: (TerminalTitleState) -> TerminalTitleState) {
    state = block(state)
  }
}
