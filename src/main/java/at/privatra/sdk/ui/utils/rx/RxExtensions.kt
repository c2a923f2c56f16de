/*
 * Subscribes Single and Observable sources with one Consumer, doing the upstream work on the IO
 * scheduler. The result is delivered either on IO or on the Android main thread. Errors go to
 * Timber and are not passed to the caller.
 */
package at.privatra.sdk.ui.utils.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Both subscription and callback run on IO threads. The caller must keep the returned Disposable
 * and dispose it to drop the callback.
 */
internal fun <T> Single<T>.subscribeIO(onSuccess: Consumer<T>): Disposable {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe({ onSuccess.accept(it) }, { Timber.e(it) })
}

/**
 * Each item is handled on the IO scheduler; errors are only logged.
 */
internal fun <T> Observable<T>.subscribeIO(onNext: Consumer<T>): Disposable {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe({ onNext.accept(it) }, { Timber.e(it) })
}

/**
 * Each item is handled on the Android main thread; errors are only logged.
 */
internal fun <T> Observable<T>.subscribeMain(onNext: Consumer<T>): Disposable {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onNext.accept(it) }, { Timber.e(it) })
}

/**
 * Upstream work runs on IO and the success value is delivered on the main thread. A failure is
 * only logged, so onSuccess is simply never called.
 */
internal fun <T> Single<T>.subscribeMain(onSuccess: Consumer<T>): Disposable {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess.accept(it) }, { Timber.e(it) })
}
