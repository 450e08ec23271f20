/*
 * Retrofit call adapter that wraps each Call in an ApiCall and reports the response type it was
 * given.
 */
package com.renrito.retrofit

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter

class ApiCallAdapter<T>(private val responseType: Type): CallAdapter<T, ApiCall<T>> {
    override fun responseType(): Type   = responseType
    override fun adapt(call: Call<T>): ApiCall<T>  = ApiCall<T>(call)
}
