// Stand-in for the IDE's tool window tab.
package com.intellij.ui.content

import com.intellij.openapi.util.Key
import javax.swing.Icon

class Content(val displayName: String?) {
  var icon: Icon? = null
  private val userData = HashMap<Key<*>, Any?>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}
