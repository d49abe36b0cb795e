// The start: does the IDE's part around BackendTerminalManager. Each argument is a guest who joins.
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rdserver.terminal.BackendTerminalHost
import com.jetbrains.rdserver.terminal.BackendTerminalManager
import com.jetbrains.rdserver.terminal.BackendTtyConnector
import javax.swing.JComponent
import javax.swing.JLabel
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * Runs the sharing flow once and prints every tab and each guest's bound sessions after each step;
 * each argument is a guest's name.
 */
fun main(args: Array<String>) {
  val project = Project()
  val manager = BackendTerminalManager.getInstance(project)
  val tabs = TerminalToolWindowManager.getInstance(project)
  // The guests are only created here; they join in the loop below.
  val guests = args.map { ClientProjectSession(ClientId(it)) }

  fun show(step: String) {
    println(step)
    for (widget in tabs.terminalWidgets) {
      // Both !! throw if a listed widget has no container or no tab content.
      val content = tabs.getContainer(widget)!!.content!!
      println("  tab ${content.displayName}: title=${widget.terminalTitle.state.applicationTitle}, " +
        "icon=${content.getUserData(ToolWindow.SHOW_CONTENT_ICON) == true}, notification=${notificationText(widget)}, " +
        "session=${(widget.ttyConnector as BackendTtyConnector).sessionId}")
    }
    // For each guest, the session ids of the terminals its own BackendTerminalHost holds.
    guests.forEach { println("  guest ${it.clientId.value}: ${BackendTerminalHost.getInstance(it).terminals.keys.map { c -> c.sessionId }}") }
  }

  val build = tabs.createLocalShellWidget(null, "Build", true, false).asNewWidget()
  // The Disposable passed does nothing when disposed; the label goes when its close button is
  // clicked or the terminal is shared, as the test shows.
  BackendTerminalManager.addShareTerminalLabel(build, Disposable {})
  show("opened Build")
  for (guest in guests) {
    // Listing the session and setting hasGuests before connecting is what the host does when a
    // guest joins.
    project.service<ClientSessionsManager<ClientProjectSession>>().sessions.add(guest)
    UserManager.getInstance(project).hasGuests.set(true)
    // Build is not shared yet at this point, so there is nothing to bind to the guest.
    manager.connectClientToAllSharedTerminals(guest)
  }
  show("guests joined: ${args.joinToString()}")
  // Sharing after the guests joined gives the tab its shared title and icon; with no guests these
  // stay unset.
  manager.shareTerminal(build, "build-1")
  show("shared Build")
  manager.createNewSharedTerminal("tests-1", "Tests")
  show("created Tests")
  // Unsharing unbinds Build from every guest and retitles its tab, while Tests stays shared.
  manager.stopSharingTerminal(build)
  show("stopped sharing Build")
}

/** The text of the notifications on a terminal, or null when there is none. */
fun notificationText(widget: TerminalWidget): String? = (widget as JComponent).components
  .filterIsInstance<EditorNotificationPanel>().flatMap { it.components.filterIsInstance<JLabel>() }
  .joinToString { it.text }.ifEmpty { null }
