/*
 * Contract for grouping Rx disposables under tags so they can be cancelled together.
 */
package com.renrito.retrofit

import io.reactivex.disposables.Disposable

interface IRxHttpManager<T> {
    fun add(tag: T, disposable: Disposable)

    fun remove(tag: T)

    fun cancel(tag: T)

    fun cancel(vararg tags: T)

    fun cancelAll()
}
