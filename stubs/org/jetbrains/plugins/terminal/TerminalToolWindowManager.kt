// Stand-in for the IDE's Terminal tool window: its tabs, each holding a widget connected by `connectorFactory`
// around a shell connector that runs no process.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content
import com.jediterm.terminal.TtyConnector

class TerminalToolWindowManager(project: Project) {
  lateinit var connectorFactory: (TtyConnector) -> TtyConnector
  private val containers = LinkedHashMap<TerminalWidget, TerminalContainer>()
  val terminalWidgets: Set<TerminalWidget> get() = containers.keys

  /**
   * The directory, focus and deferral arguments are ignored and no shell is started, unlike the
   * IDE, which starts a shell session in the new tab.
   */
  fun createLocalShellWidget(workingDirectory: String?, tabName: String?, requestFocus: Boolean, deferSessionStartUntilUiShown: Boolean): ShellTerminalWidget {
    val widget = ShellTerminalWidget()
    widget.ttyConnectorAccessor.ttyConnector = connectorFactory(object : TtyConnector {})
    containers[widget] = TerminalContainer(Content(tabName))
    return widget
  }

  fun getContainer(widget: TerminalWidget): TerminalContainer? = containers[widget]

  companion object {
    fun getInstance(project: Project): TerminalToolWindowManager = project.service()
  }
}

class TerminalContainer(val content: Content?)

class ShellTerminalWidget : JBTerminalWidget() {
  fun asNewWidget(): TerminalWidget = this

  companion object {
    fun asShellJediTermWidget(widget: TerminalWidget): ShellTerminalWidget? = widget as? ShellTerminalWidget
  }
}
