/*
 * Checks BackendTerminalManager against the stubbed IDE: each test gets a fresh project, manager
 * and tool window, joins guests the way the host would, and opens tabs as shell widgets. Each test
 * drives the manager through one sharing step and then reads the results from four places: the
 * backend connector's shared flag and session id, each guest's BackendTerminalHost map, the tab's
 * title and icon, and the notification label. The last two tests cover terminals the manager can
 * only partly handle: one without a backend connector, and one that is not a shell widget.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.JButton
import notificationText
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendTerminalManagerTest {
  /**
   * JUnit builds a new instance for every test, so every test starts with its own empty project,
   * tool window and session list.
   */
  private val project = Project()
  private val manager = BackendTerminalManager.getInstance(project)
  private val tabs = TerminalToolWindowManager.getInstance(project)

  /**
   * Mirrors a guest joining: the session is listed, hasGuests turns true, and then the manager
   * connects it to the terminals already shared.
   */
  private fun join(name: String) = ClientProjectSession(ClientId(name)).also {
    project.service<ClientSessionsManager<ClientProjectSession>>().sessions.add(it)
    UserManager.getInstance(project).hasGuests.set(true)
    manager.connectClientToAllSharedTerminals(it)
  }

  /**
   * The tab's connector comes from the tool window's connectorFactory; one test replaces that
   * factory.
   */
  private fun open(name: String) = tabs.createLocalShellWidget(null, name, true, false)
  private fun held(guest: ClientProjectSession) = BackendTerminalHost.getInstance(guest).terminals
  /**
   * Throws ClassCastException on a plain TtyConnector, which is why the connector-less test never
   * calls it.
   */
  private fun connector(widget: TerminalWidget) = widget.ttyConnector as BackendTtyConnector
  private fun title(widget: TerminalWidget) = widget.terminalTitle.state.applicationTitle
  /**
   * Null until a share made with a guest present sets an icon.
   */
  private fun icon(widget: TerminalWidget) = tabs.getContainer(widget)!!.content!!.icon

  @Test
  fun `the label shows until its close button or sharing removes it`() {
    // Two tabs: one label is closed by its button, the other goes away when that terminal is
    // shared.
    val closed = open("A").asNewWidget()
    val shared = open("B").asNewWidget()
    BackendTerminalManager.addShareTerminalLabel(closed, Disposable {})
    BackendTerminalManager.addShareTerminalLabel(shared, Disposable {})
    assertEquals("This terminal is not shared with guests", notificationText(closed))
    (closed as JBTerminalWidget).components.filterIsInstance<EditorNotificationPanel>().single()
      .components.filterIsInstance<JButton>().single().doClick()
    // Clicking the close button removes the label, so no notification text is left.
    assertNull(notificationText(closed))
    manager.shareTerminal(shared, "s")
    // Sharing alone also removes the label.
    assertNull(notificationText(shared))
  }

  @Test
  fun `shareTerminal shares with every guest, the deprecated overload too`() {
    // Both guests join before anything is shared, so each bind has to come from shareTerminal
    // itself.
    val guests = listOf(join("alice"), join("bob"))
    val widget = open("A")
    val old = open("B")
    manager.shareTerminal(widget.asNewWidget(), "s1")
    // The deprecated overload takes the ShellTerminalWidget itself; both overloads must end in the
    // same state.
    @Suppress("DEPRECATION")
    manager.shareTerminal(old, "s2")
    for ((terminal, sessionId) in listOf(widget to "s1", old to "s2")) {
      assertTrue(connector(terminal).shared.value)
      assertEquals(sessionId, connector(terminal).sessionId)
      // Each guest's host maps the connector to that very widget, not to a copy.
      guests.forEach { assertSame(terminal, held(it)[connector(terminal)]) }
      assertEquals("Shared", title(terminal))
      assertSame(AllIcons.CodeWithMe.CwmShared, icon(terminal))
    }
  }

  @Test
  fun `createNewSharedTerminal opens a shared tab`() {
    val guest = join("alice")
    manager.createNewSharedTerminal("s", "Tests")
    // single() holds because the fresh project had no tabs before this call.
    val widget = tabs.terminalWidgets.single()
    assertEquals("Tests", tabs.getContainer(widget)!!.content!!.displayName)
    assertEquals("s", connector(widget).sessionId)
    assertTrue(connector(widget).shared.value)
    assertSame(widget, held(guest)[connector(widget)])
  }

  @Test
  fun `stopSharingTerminal unbinds it from every guest`() {
    val guests = listOf(join("alice"), join("bob"))
    val widget = open("A")
    manager.shareTerminal(widget, "s")
    manager.stopSharingTerminal(widget)
    assertFalse(connector(widget).shared.value)
    // The map of every guest is empty again, since this was the only shared terminal.
    guests.forEach { assertTrue(held(it).isEmpty()) }
    // Unsharing with guests present sets the title to "Not shared" and clears the icon.
    assertEquals("Not shared", title(widget))
    assertNull(icon(widget))
  }

  @Test
  fun `a guest who joins gets the terminals, and before any guest the tab shows no sharing`() {
    val widget = open("A")
    manager.shareTerminal(widget, "s")
    // With no guest yet, sharing changes neither the title nor the icon.
    assertNull(title(widget))
    assertNull(icon(widget))
    // Joining later is enough for the guest to receive the terminal that was shared earlier.
    assertSame(widget, held(join("alice"))[connector(widget)])
  }

  @Test
  fun `a terminal without a backend connector is left as it was`() {
    val guest = join("alice")
    // An identity factory leaves the shell's plain connector in place, so the widget has no
    // BackendTtyConnector.
    tabs.connectorFactory = { it }
    val widget = open("A")
    manager.shareTerminal(widget, "s")
    // None of these three calls throws, and the tab title and the guest's map stay untouched.
    manager.updateTerminalSharingState(widget, true)
    manager.stopSharingTerminal(widget)
    assertNull(title(widget))
    assertTrue(held(guest).isEmpty())
  }

  @Test
  fun `a terminal that is not a shell widget is shared but its failed bind is logged`() {
    val guest = join("alice")
    // A JBTerminalWidget that is not a ShellTerminalWidget, given a backend connector by hand
    // because no tool window created it.
    val widget = JBTerminalWidget().apply { ttyConnectorAccessor.ttyConnector = BackendTtyConnector(object : TtyConnector {}) }
    val logged = mutableListOf<LogRecord>()
    // The failure is logged under ClientSessionsManager's logger name, so a handler on that logger
    // collects the records.
    Logger.getLogger(ClientSessionsManager::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) { logged += record }
      override fun flush() {}
      override fun close() {}
    })
    manager.shareTerminal(widget, "s")
    assertTrue(connector(widget).shared.value)
    // Exactly one record, for the one guest, carries the ClassCastException; shareTerminal itself
    // returned normally, and the flag was set.
    assertTrue(logged.single().thrown is ClassCastException)
    assertTrue(held(guest).isEmpty())
  }
}
