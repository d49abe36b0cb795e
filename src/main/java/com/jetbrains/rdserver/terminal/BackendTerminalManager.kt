/*
 * Manages terminal sharing on the backend for the remote client sessions of a project. The
 * constructor installs BackendTtyConnector as the terminal connector factory. The sharing methods
 * then take each widget's BackendTtyConnector, flip its shared property, refresh the tab title and
 * icon, and bind or unbind the connector in BackendTerminalHost for every remote session, each
 * under that session's ClientId. addShareTerminalLabel shows a warning panel on a widget until the
 * panel is closed or the connector becomes shared. Bundle message keys come from EncodedStrings
 * tables, which unpack XOR-masked chunks when built and decode and cache each entry on first
 * request.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rdserver.CodeWithMePluginBundle
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

class BackendTerminalManager(private val project: Project) {

  companion object {
    // Encoded string constants used by BackendTerminalManager itself.
    private val managerStrings = EncodedStrings(
      count = 34,
      firstPart = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000",
      firstLength = 7,
      firstKey = 64,
      secondPart = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0013\u00a0\u00aa\u00127ja6\u0015D\u00b9\u00c4\u00d2\u00d2Y/\u00b6|8\u00aa\u0017!7\"\u0084l\u0017\u00f6\u00db\\`\u00c7\u00e9\u00b2#\$R\u00a6\u0005*\u00f5\u000c`8",
      secondLength = 17,
      secondKey = 36,
      chunkMask = intArrayOf(91, 75, 69, 15, 117, 104, 80),
      indexMask = 0xbb1,
      byteTable = intArrayOf(
        120, 6, 210, 73, 148, 166, 103, 220, 115, 48, 44, 12, 92, 124, 84, 199,
        54, 158, 171, 197, 141, 55, 175, 86, 82, 196, 34, 139, 238, 200, 38, 121,
        16, 191, 18, 183, 4, 132, 202, 149, 131, 47, 127, 28, 76, 204, 106, 111,
        117, 218, 35, 32, 219, 225, 211, 184, 215, 100, 102, 239, 59, 248, 142, 1,
        30, 212, 119, 63, 68, 137, 90, 177, 40, 129, 123, 65, 170, 186, 140, 249,
        29, 116, 75, 74, 105, 152, 198, 237, 189, 187, 42, 206, 161, 231, 173, 58,
        110, 60, 236, 251, 226, 151, 153, 227, 118, 88, 207, 71, 216, 56, 70, 253,
        190, 252, 37, 15, 41, 147, 185, 229, 235, 157, 160, 165, 95, 244, 112, 19,
        181, 128, 195, 138, 109, 145, 222, 180, 188, 169, 101, 53, 246, 51, 78, 97,
        203, 135, 83, 67, 85, 122, 9, 130, 89, 64, 228, 50, 245, 69, 163, 178,
        39, 80, 255, 230, 33, 224, 176, 104, 93, 45, 57, 179, 10, 61, 21, 81,
        107, 31, 193, 99, 7, 232, 136, 113, 182, 143, 72, 3, 62, 36, 174, 46,
        241, 2, 194, 91, 247, 23, 43, 213, 240, 214, 125, 233, 114, 250, 87, 25,
        159, 133, 243, 134, 167, 146, 20, 14, 108, 94, 11, 162, 172, 192, 5, 144,
        234, 17, 154, 98, 79, 209, 242, 254, 52, 49, 27, 156, 126, 26, 24, 164,
        66, 22, 168, 208, 205, 221, 0, 13, 155, 8, 150, 223, 96, 77, 201, 217,
      ),
    )

    // Encoded string constants used by the companion's own functions.
    private val companionStrings = EncodedStrings(
      count = 9,
      firstPart = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000",
      firstLength = 7,
      firstKey = 112,
      secondPart = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u00144\u00f1\u0011]\u00f1r|\u00ccJ\u0014\u000dx\u00c1@g\u000by%\u0081\u0091",
      secondLength = 23,
      secondKey = 22,
      chunkMask = intArrayOf(29, 121, 104, 60, 95, 36, 88),
      indexMask = 0xffff9e21.toInt(),
      byteTable = intArrayOf(
        76, 251, 112, 158, 132, 45, 160, 248, 207, 105, 232, 165, 203, 208, 92, 54,
        220, 64, 161, 153, 6, 40, 47, 140, 28, 205, 102, 183, 184, 188, 255, 93,
        166, 247, 32, 114, 173, 106, 246, 101, 55, 87, 225, 104, 96, 57, 189, 52,
        60, 125, 56, 216, 38, 48, 129, 238, 148, 252, 249, 193, 58, 154, 113, 16,
        144, 42, 82, 234, 214, 115, 145, 137, 182, 147, 100, 126, 85, 167, 146, 29,
        134, 217, 111, 36, 59, 31, 211, 151, 5, 221, 240, 1, 128, 133, 239, 226,
        79, 23, 17, 71, 11, 80, 118, 142, 109, 209, 200, 191, 91, 37, 70, 130,
        51, 136, 86, 89, 103, 97, 13, 73, 72, 237, 196, 222, 124, 210, 43, 186,
        254, 194, 192, 204, 7, 187, 156, 33, 44, 3, 122, 117, 99, 149, 84, 202,
        228, 98, 250, 61, 138, 176, 155, 14, 63, 34, 169, 198, 231, 175, 201, 66,
        69, 139, 243, 141, 213, 15, 2, 77, 164, 159, 190, 195, 68, 8, 174, 41,
        168, 212, 163, 19, 245, 170, 197, 177, 107, 81, 75, 135, 235, 227, 65, 162,
        26, 116, 39, 224, 9, 253, 94, 181, 25, 215, 74, 4, 22, 179, 46, 50,
        78, 143, 35, 83, 150, 110, 242, 53, 20, 127, 27, 10, 152, 24, 180, 233,
        49, 62, 218, 230, 157, 30, 88, 108, 172, 123, 12, 244, 95, 67, 0, 178,
        18, 241, 171, 21, 206, 199, 236, 223, 185, 219, 229, 90, 119, 121, 120, 131,
      ),
    )

    /**
     * Resolves the per-project service instance, so every caller for one project shares the
     * connector factory set up in init.
     */
    fun getInstance(project: Project): BackendTerminalManager = project.getService(BackendTerminalManager::class.java)

    fun addShareTerminalLabel(widget: TerminalWidget, disposable: Disposable) {
      // A child of the caller's disposable, so the panel goes away either when the caller is
      // disposed or when this child is disposed earlier by the close action or by sharing.
      val labelDisposable = Disposer.newDisposable(disposable)

      val seed = 30646264119908L
      val panel = EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor()).apply {
        // seed.toInt() keeps only the low 32 bits of the Long, and decode uses that value to pick
        // and unmask a companionStrings entry that serves as the bundle key.
        setText(CodeWithMePluginBundle.message(companionStrings.decode(-1672453200 - 1904, 1672453200 + 11503, seed.toInt())))
        setCloseAction { Disposer.dispose(labelDisposable) }
      }

      // The notification is tied to labelDisposable, so disposing it is the single way the panel
      // is removed.
      widget.addNotification(panel, labelDisposable)

      widget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
        val backendTtyConnector = ttyConnector as BackendTtyConnector
        // The subscription lives only as long as the connector's lifetime; once the terminal is
        // shared the label is dropped, while false values leave it in place.
        backendTtyConnector.shared.advise(backendTtyConnector.lifetime) { shared ->
          if (shared) {
            Disposer.dispose(labelDisposable)
          }
        }
      }
    }
  }

  init {
    // Terminals created after this point get a BackendTtyConnector, which is what the casts in the
    // methods below depend on.
    TerminalToolWindowManager.getInstance(project).connectorFactory = ::BackendTtyConnector
  }

  fun createNewSharedTerminal(sessionId: String, @Nls sessionName: String?) {
    // The shell widget is converted to a TerminalWidget and then goes through the same path as
    // shareTerminal.
    val widget = TerminalToolWindowManager.getInstance(project).createLocalShellWidget(null, sessionName, true, false).asNewWidget()
    shareTerminal(widget, sessionId)
  }

  fun shareTerminal(widget: TerminalWidget, sessionId: String) {
    widget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
      val backendTtyConnector = ttyConnector as? BackendTtyConnector ?: return@executeWithTtyConnector
      // The session id is stored on the connector before the shared flag changes and before any
      // session is bound.
      backendTtyConnector.sessionId = sessionId
      updateTerminalSharingState(widget, shared = true)

      // Only REMOTE sessions are bound, and runForSession makes each binding run as that session's
      // client.
      val clientSessionsManager = project.service<ClientSessionsManager<ClientProjectSession>>()
      clientSessionsManager.getSessions(ClientKind.REMOTE).forEach { session ->
        runForSession(session) {
          bindTerminal(session, widget, backendTtyConnector)
        }
      }
    }
  }

  /**
   * Shares a [org.jetbrains.plugins.terminal.ShellTerminalWidget] by converting it to a [TerminalWidget].
   *
   * @param widget The [org.jetbrains.plugins.terminal.ShellTerminalWidget] that should be shared.
   * @param sessionId The session ID to assign to the terminal.
   */
  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use shareTerminal(TerminalWidget, String) instead", ReplaceWith("shareTerminal(widget.asNewWidget(), sessionId)"))
  fun shareTerminal(widget: ShellTerminalWidget, sessionId: String) {
    shareTerminal(widget.asNewWidget(), sessionId)
  }

  fun stopSharingTerminal(widget: TerminalWidget) {
    widget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
      val backendTtyConnector = ttyConnector as? BackendTtyConnector ?: return@executeWithTtyConnector
      // The connector keeps its sessionId here; only the shared flag and the bindings change.
      updateTerminalSharingState(widget, shared = false)

      val clientSessionsManager = project.service<ClientSessionsManager<ClientProjectSession>>()
      clientSessionsManager.getSessions(ClientKind.REMOTE).forEach { session ->
        runForSession(session) {
          unbindTerminal(session, backendTtyConnector)
        }
      }
    }
  }

  /**
   * Binds every terminal widget that has a shell JediTerm widget and a BackendTtyConnector to one
   * newly arrived session. The connector's shared value is not checked, and bind is called without
   * runCatching, so an exception ends the loop.
   */
  fun connectClientToAllSharedTerminals(session: ClientProjectSession) {
    val terminalManager = TerminalToolWindowManager.getInstance(project)
    terminalManager.terminalWidgets
      .filter { ShellTerminalWidget.asShellJediTermWidget(it) != null }
      .forEach {
        val connector = it.ttyConnector as? BackendTtyConnector ?: return@forEach
        // The !! holds because the filter above kept only widgets for which asShellJediTermWidget
        // returned non-null.
        BackendTerminalHost.getInstance(session).bind(ShellTerminalWidget.asShellJediTermWidget(it)!!, connector)
      }
  }

  /**
   * Updates the 'shared' property of the terminal's `BackendTtyConnector` and refreshes the sharing presentation
   * when the value changes.
   */
  fun updateTerminalSharingState(widget: TerminalWidget, shared: Boolean) {
    val connector = widget.ttyConnector as? BackendTtyConnector ?: return
    val property = connector.shared
    // Writing only on a real change keeps repeated calls idle, so the presentation refreshes only
    // on transitions and listeners such as the one in addShareTerminalLabel fire only then.
    if (property.value != shared) {
      property.set(shared)
      updateTerminalSharingPresentation(widget)
    }
  }

  /**
   * Updates sharing presentation for the terminal.
   */
  fun updateTerminalSharingPresentation(widget: TerminalWidget) {
    val connector = widget.ttyConnector as? BackendTtyConnector ?: return
    val isShared = connector.shared.value
    // Without guests, both title and icon become null, so any earlier sharing marks are cleared
    // from the tab.
    val hasGuests = UserManager.getInstance(project).hasGuests.value
    val seed = 32724807634398L
    // There are three cases. No guests gives null and null. Shared gives one managerStrings key
    // plus the shared icon. Not shared gives another key and no icon.
    val (tabTitle, tabIcon) = if (!hasGuests) {
      null to null
    }
    else if (isShared) {
      CodeWithMePluginBundle.message(managerStrings.decode(1451862390 - 58128, 1451862390 - 43921, seed.toInt())) to AllIcons.CodeWithMe.CwmShared
    }
    else {
      CodeWithMePluginBundle.message(managerStrings.decode(1451862390 - 58129, -1451862390 + 53375, seed.toInt())) to null
    }

    val toolWindowManager = TerminalToolWindowManager.getInstance(project)
    // Widgets that are not in a terminal tool window container get no presentation update.
    val container = toolWindowManager.getContainer(widget) ?: return
    val content = container.content
    if (content != null) {
      val hasIcon = tabIcon != null
      // The content icon is shown only when there is one to show, which is the shared case alone.
      content.putUserData(ToolWindow.SHOW_CONTENT_ICON, hasIcon)
      content.icon = tabIcon
      // Only applicationTitle is replaced in the current title, so a null tabTitle clears that
      // part and leaves the rest as it was.
      widget.terminalTitle.change { title -> title.copy(applicationTitle = tabTitle) }
    }
  }

  private fun runForSession(session: ClientProjectSession, block: () -> Unit) {
    // Runs the block with the session's client id as the current ClientId, so work done inside it
    // is attributed to that client.
    ClientId.withClientId(session.clientId) {
      block()
    }
  }

  private fun bindTerminal(session: ClientProjectSession, widget: TerminalWidget, backendTtyConnector: BackendTtyConnector) {
    val logger = Logger.getInstance(ClientSessionsManager::class.java)
    // Failures, including the cast to ShellTerminalWidget, are logged instead of thrown, so one
    // failing session does not stop the loop in shareTerminal from binding the others.
    runCatching {
      BackendTerminalHost.getInstance(session).bind(JBTerminalWidget.asJediTermWidget(widget) as ShellTerminalWidget, backendTtyConnector)
    }.getOrLogException(logger)
  }

  private fun unbindTerminal(session: ClientProjectSession, backendTtyConnector: BackendTtyConnector) {
    val logger = Logger.getInstance(ClientSessionsManager::class.java)
    // As in bindTerminal, an unbind failure for one session is logged and the remaining sessions
    // are still processed.
    runCatching {
      BackendTerminalHost.getInstance(session).unbind(backendTtyConnector)
    }.getOrLogException(logger)
  }
}

/**
 * String constants kept in encoded form. The raw chunks are unpacked on creation,
 * each constant is decoded on first use and then cached.
 */
private class EncodedStrings(
  count: Int,
  firstPart: String,
  firstLength: Int,
  firstKey: Int,
  secondPart: String,
  secondLength: Int,
  secondKey: Int,
  private val chunkMask: IntArray,
  private val indexMask: Int,
  private val byteTable: IntArray,
) {
  /**
   * Holds one masked chunk per slot. There must be at least as many slots as chunks in both parts,
   * or encoded[filled++] throws.
   */
  private val encoded = arrayOfNulls<String>(count)
  /**
   * Cache of decoded results, filled lazily by decode for each index.
   */
  private val decoded = arrayOfNulls<String>(count)
  /**
   * Shared by both readChunks calls, so the chunks of the second part take the slots right after
   * those of the first.
   */
  private var filled = 0

  init {
    readChunks(firstPart, firstLength, firstKey)
    readChunks(secondPart, secondLength, secondKey)
  }

  // Each chunk after the first is preceded by a character holding its length.
  private fun readChunks(data: String, firstLength: Int, key: Int) {
    // The first chunk's length comes from the argument. Each later length is read from the
    // character that precedes its chunk.
    var length = firstLength
    // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk and
    // step past the length character for each later one.
    var position = -1
    while (true) {
      position++
      val chars = data.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        // Unmasks each character with key xor chunkMask[index % 7], so the mask repeats every
        // seven characters within each chunk.
        chars[index] = (chars[index].code xor (key xor chunkMask[index % 7])).toChar()
      }
      encoded[filled++] = String(chars).intern()
      position += length
      // After the jump, position points at the next length character. For example, a first chunk
      // of 7 occupies 0..6, the length is read at 7, and the next chunk starts at 8.
      if (position >= data.length) {
        return
      }
      length = data[position].code
    }
  }

  fun decode(first: Int, second: Int, seed: Int): String {
    // Kotlin evaluates these infix calls left to right, so this is ((first xor seed) xor
    // indexMask), and the low 16 bits select the slot.
    val index = (first xor seed xor indexMask) and 0xffff
    // Returns the cached string, so each index is decoded only once.
    decoded[index]?.let { return it }
    // The !! fails if the computed index points at a slot that readChunks never filled.
    val chars = encoded[index]!!.toCharArray()
    // The base comes from the table entry for the low byte of the still-encoded first character.
    val base = byteTable[chars[0].code and 0xff]
    val key = second xor seed
    // The low byte of key minus base, wrapped into 0..255. For example, a low byte of 10 and a
    // base of 30 give -20, which becomes 236.
    var evenKey = (key and 0xff) - base
    if (evenKey < 0) {
      evenKey += 256
    }
    // Takes bits 8..15 of key the same way, to form a separate key stream for odd positions.
    var oddKey = ((key and 0xffff) ushr 8) - base
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // The even key is rotated right by 3 within 8 bits, for example 1 becomes 32, then mixed
        // with the decoded character. Each step therefore depends on the previous plain character.
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // The result is interned and cached, so later calls with the same index return this same
    // instance.
    val result = String(chars).intern()
    decoded[index] = result
    return result
  }
}
