// Stand-in for the host's subscription check: it always answers free tier; only a test's own call
// sets a paid tier.
package com.intellij.database.util

object DbeTierUtilCore {
  @Volatile
  private var paidTierForTests = false

  fun isFreeTier(): Boolean = !paidTierForTests

  fun setPaidTierForTests(paid: Boolean) {
    paidTierForTests = paid
  }
}
