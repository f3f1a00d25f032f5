// Stand-in for the host's promise: settled once with a result or an error, with callbacks, and
// awaited from a coroutine.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlinx.coroutines.future.await as awaitFuture

class AsyncPromise<T> {
  private val future = CompletableFuture<T>()

  fun onSuccess(handler: (T) -> Unit): AsyncPromise<T> = apply { future.thenAccept(handler) }

  fun onError(handler: (Throwable) -> Unit): AsyncPromise<T> = apply {
    future.exceptionally { handler((it as? CompletionException)?.cause ?: it); null }
  }

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  internal suspend fun awaitResult(): T = future.awaitFuture()
}

suspend fun <T> AsyncPromise<T>.await(): T = awaitResult()
