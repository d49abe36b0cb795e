// Stand-in for the IDE's notification panel: a text and a close button.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  init {
    this.background = background
  }

  /**
   * Each call adds another label; the IDE's panel replaces its text.
   */
  fun setText(text: String) {
    add(JLabel(text), BorderLayout.CENTER)
  }

  fun setCloseAction(action: () -> Unit) {
    add(JButton("x").apply { addActionListener { action() } }, BorderLayout.EAST)
  }
}
