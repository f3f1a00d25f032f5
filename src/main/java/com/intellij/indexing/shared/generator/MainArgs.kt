/*
 * Open base class built from an ArgsParser; it declares no members itself.
 */
package com.intellij.indexing.shared.generator

import com.intellij.platform.util.ArgsParser

open class MainArgs(parser: ArgsParser) {
}
