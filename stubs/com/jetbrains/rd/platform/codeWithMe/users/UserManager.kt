// Stand-in for the IDE's Code With Me users: the host sets `hasGuests` when a guest joins.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

class UserManager(project: Project) {
  val hasGuests = Property(false)

  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }
}
