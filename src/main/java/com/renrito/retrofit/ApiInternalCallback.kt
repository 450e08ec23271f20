/*
 * Receives an ApiCall's outcome: either the parsed response or an ApiCallException.
 */
package com.renrito.retrofit

interface ApiInternalCallback<T> {
    fun onInternalSuccess(response: T, call: ApiCall<T>)

    fun onInternalFailure(call: ApiCall<T>, t: ApiCallException)
}
