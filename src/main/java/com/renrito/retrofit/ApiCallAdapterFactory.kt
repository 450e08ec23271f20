/*
 * Lets Retrofit service methods return ApiCall. get returns null unless the raw return type is
 * ApiCall, which leaves other types to the other factories. Otherwise it builds an ApiCallAdapter
 * for the first type argument.
 */
package com.renrito.retrofit

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Answers an ApiCall<T> return type with an ApiCallAdapter for T, and leaves other types to the
 * other factories.
 */
class ApiCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != ApiCall::class.java) return null
        // For ApiCall<ResponseBody>, the bound passed on is ResponseBody.
        return ApiCallAdapter<Any>(getParameterUpperBound(0, returnType as ParameterizedType))
    }

    companion object {
        @JvmStatic
        fun create(): ApiCallAdapterFactory = ApiCallAdapterFactory()
    }
}
