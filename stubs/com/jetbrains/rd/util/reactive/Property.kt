// Stand-in for rd's Property: a value whose handlers hear it at once, then each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) {
  var value = initial
    private set
  private val handlers = mutableListOf<(T) -> Unit>()

  fun set(newValue: T) {
    value = newValue
    handlers.forEach { it(newValue) }
  }

  /**
   * Ignores lifetime; rd removes the handler when the lifetime ends.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    handler(value)
  }
}
