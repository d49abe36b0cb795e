// Stand-in for the IDE's project: a container of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project : ComponentManager()
