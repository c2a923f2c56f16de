/*
 * Coroutine helpers for token requests. awaitCallback suspends until a BCTokenManager callback
 * reports a result or an error. runWithProgress runs a suspend request in the given scope,
 * signalling true on the progress relay before it and false after it, with an optional timeout.
 */
@file:JvmName("CoroutinesKt")

package at.privatra.sdk.ui.utils.coroutines

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import com.jakewharton.rxrelay2.BehaviorRelay

/**
 * onResult resumes with the value; onError rethrows the BCTokenException at the suspension point.
 */
internal suspend inline fun <reified T> awaitCallback(crossinline request: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        request.invoke(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onError(error: BCTokenException) {
                cont.resumeWithException(error)
            }

            override fun onResult(result: T) {
                cont.resume(result)
            }
        })
    }

internal suspend fun <T> runWithProgress(
    scope: CoroutineScope,
    progress: BehaviorRelay<Boolean>?,
    timeoutMs: Long = -1,
    busyDots: Long = 1000,
    request: suspend () -> T
): T {
    // True is sent from a separately launched coroutine, so depending on the dispatcher it may
    // arrive after the request has begun.
    val progressJob = scope.launch {
        progress?.accept(true)
    }
    val requestJob = scope.async {
        request()
    }
    val result = try {
        // Any timeout of zero or less, including the default -1, waits with no limit; otherwise
        // withTimeout throws TimeoutCancellationException.
        if (timeoutMs > 0) {
            withTimeout(timeoutMs) {
                requestJob.await()
            }
        } else {
            requestJob.await()
        }
    } finally {
        // The finally block makes sure false is sent on success, on failure and on timeout.
        progressJob.cancel()
        progress?.accept(false)
    }
    return result
}
