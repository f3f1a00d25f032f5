// Stand-in for the host's disposal of objects that hold resources.
package com.intellij.openapi.util

interface Disposable {
  fun dispose()
}

object Disposer {
  /**
   * Disposes only this object, unlike the platform's Disposer, which also disposes the children
   * registered under it.
   */
  fun dispose(disposable: Disposable) {
    disposable.dispose()
  }
}
