// Stand-in for the IDE's Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
