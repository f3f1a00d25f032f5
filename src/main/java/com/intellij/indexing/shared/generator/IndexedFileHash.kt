/*
 * Wraps a content hash byte array as a value with content-based equality, plus optional extra
 * hashes keyed by SharedIndexContentHash provider. The hash code is computed lazily from the array
 * and cached, with zero meaning not yet computed.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.Base64

internal class IndexedFileHash(val hash: ByteArray,
                               private val generatedHashes: Map<SharedIndexContentHash, ByteArray> = emptyMap()) {
  private var cachedHashCode: Int = 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IndexedFileHash || hash.size != other.hash.size) return false
    // Comparing the cached hash codes first rejects most unequal arrays without a full
    // byte-by-byte comparison.
    if (hashCode() != other.hashCode()) return false
    return hash.contentEquals(other.hash)
  }

  override fun hashCode(): Int {
    val cached = cachedHashCode
    if (cached != 0) return cached

    // zero marks a not yet computed hash code, so it is replaced by another value
    val newHash = hash.contentHashCode().let { if (it != 0) it else HASH_ZERO_REPLACEMENT }
    cachedHashCode = newHash
    return newHash
  }

  override fun toString(): String {
    return hash.joinToString(" ")
  }

  fun toHexString(): String {
    return StringUtil.toHexString(hash)
  }

  fun toBase64String(): String {
    return Base64.encode(hash)
  }

  fun hash(provider: SharedIndexContentHash): ByteArray? {
    return generatedHashes[provider]
  }

  private companion object {
    const val HASH_ZERO_REPLACEMENT = -37446935
  }
}
