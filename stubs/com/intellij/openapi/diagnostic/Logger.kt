// Stand-in for the IDE's Logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

object Logger {
  fun getInstance(cls: Class<*>): java.util.logging.Logger = java.util.logging.Logger.getLogger(cls.name)
}

fun <T> Result<T>.getOrLogException(logger: java.util.logging.Logger): T? =
  onFailure { logger.log(Level.SEVERE, it.toString(), it) }.getOrNull()
