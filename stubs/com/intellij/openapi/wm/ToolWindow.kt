// Stand-in for the IDE's ToolWindow: the key that shows a tab's icon.
package com.intellij.openapi.wm

import com.intellij.openapi.util.Key

object ToolWindow {
  val SHOW_CONTENT_ICON = Key<Boolean>()
}
