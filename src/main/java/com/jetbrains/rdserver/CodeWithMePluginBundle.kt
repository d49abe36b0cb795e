/*
 * Returns texts by key from one resource bundle, loaded once; unknown keys throw.
 */
package com.jetbrains.rdserver

import java.util.ResourceBundle

object CodeWithMePluginBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMePluginBundle")

  fun message(key: String): String = bundle.getString(key)
}
