/*
 * Keeps one process-wide CompositeDisposable that collects subscriptions and disposes them
 * together. The container is rebuilt on demand, so the manager still works after dispose().
 */
package com.elnovia.icsp.manager

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class DisposableManager private constructor() {
    private var compositeDisposable: CompositeDisposable? = null

    fun add(disposable: Disposable?) {
        getCompositeDisposable().add(disposable)
    }

    fun dispose() {
        getCompositeDisposable().dispose()
    }

    private object Holder {
        val INSTANCE = DisposableManager()
    }

    private fun getCompositeDisposable(): CompositeDisposable {
        // A disposed CompositeDisposable disposes whatever is added to it, so after dispose() the
        // next add starts a fresh group.
        if (compositeDisposable == null || compositeDisposable!!.isDisposed) {
            compositeDisposable = CompositeDisposable()
        }
        return compositeDisposable as CompositeDisposable
    }

    companion object {

        @get:JvmName("instance") val instance: DisposableManager by lazy { Holder.INSTANCE }
        fun getInstance() = instance
    }
}
