// Stand-in for the host's progress indicator: it keeps the text, fraction and cancellation that a
// task reports, with no UI behind it.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  var fraction: Double
  val isCanceled: Boolean
  fun cancel()
}

open class ProgressIndicatorBase : ProgressIndicator {
  override var text: String? = null
  override var fraction: Double = 0.0
  override var isCanceled: Boolean = false
  override fun cancel() {
    isCanceled = true
  }
}
