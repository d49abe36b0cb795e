// Stand-in for JetBrains' ApiStatus annotations.
package org.jetbrains.annotations

object ApiStatus {
  annotation class ScheduledForRemoval
}
