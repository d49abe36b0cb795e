// Stand-in for the IDE's Disposer and Key: disposing a parent disposes its children first, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = HashSet<Disposable>()

  fun newDisposable(parent: Disposable): Disposable = object : Disposable {
    override fun dispose() {}
  }.also { register(parent, it) }

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun dispose(disposable: Disposable) {
    if (disposed.add(disposable)) {
      children.remove(disposable)?.forEach { dispose(it) }
      disposable.dispose()
    }
  }
}

class Key<T>
