// Stand-in for the host's object description: an object and its children as indented text.
package com.intellij.database.model

import com.intellij.database.model.basic.BasicNode

fun BasicNode.describeTree(): String = traverseWithDepth(0).joinToString("\n") { (node, depth) ->
  "  ".repeat(depth) + "${node.kind.code()} ${node.name}" + if (node.detail.isEmpty()) "" else " ${node.detail}"
}

private fun BasicNode.traverseWithDepth(depth: Int): Sequence<Pair<BasicNode, Int>> =
  sequenceOf(this to depth) + children.asSequence().flatMap { it.traverseWithDepth(depth + 1) }
