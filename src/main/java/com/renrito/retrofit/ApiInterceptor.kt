/*
 * OkHttp interceptor that rewrites each outgoing request. It adds the default header map, sets two
 * method-override headers, and turns marker headers into per-call timeouts. The marker headers
 * named in the companion object are read from the original request and stripped from the rebuilt
 * one, so they are not sent. Values are always read from original, and every change goes to
 * requestBuilder.
 */
package com.renrito.retrofit

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 인터셉터.
 * @see okhttp3.Interceptor
 */
class ApiInterceptor(private val header: Map<String, String>?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val requestBuilder = original.newBuilder()

        val urlBuilder = original.url().newBuilder()
        val headerBuilder = original.headers().newBuilder()

        // The URL is rebuilt unchanged. The header set keeps the original request's headers and
        // adds the default map to them.
        requestBuilder.url(urlBuilder.build())
        if (header != null) {
            for (key in header.keys) {
                if (!key.isNullOrEmpty()) {
                    if (header[key] != null) {
                        // addUnsafeNonAscii adds rather than replaces, so a key the request
                        // already carries is sent with two values. Empty keys and null values are
                        // skipped.
                        headerBuilder.addUnsafeNonAscii(key, header[key]!!)
                    }
                }
            }
        }


        // Must run before the override and removeHeader calls below, because headers() replaces
        // the whole header set and would bring the markers back.
        requestBuilder.headers(headerBuilder.build())

        addHeaderWmpParam(requestBuilder, original, WMP_METHOD)

        var connTimeout: Int = chain.connectTimeoutMillis()
        var readTimeout: Int = chain.readTimeoutMillis()
        var writeTimeout: Int = chain.writeTimeoutMillis()

        // A marker such as x-#readTimeout: 5000 makes this call use 5000 ms, and absent markers
        // keep the chain's values. A non-numeric value makes parseInt throw NumberFormatException
        // out of intercept.
        if (original.header(TIMEOUT_CONNECT) != null) {
            connTimeout = Integer.parseInt(original.header(TIMEOUT_CONNECT))
            requestBuilder.removeHeader(TIMEOUT_CONNECT)
        }

        if (original.header(TIMEOUT_READ) != null) {
            readTimeout = Integer.parseInt(original.header(TIMEOUT_READ))
            requestBuilder.removeHeader(TIMEOUT_READ)
        }

        if (original.header(TIMEOUT_WRITE) != null) {
            writeTimeout = Integer.parseInt(original.header(TIMEOUT_WRITE))
            requestBuilder.removeHeader(TIMEOUT_WRITE)
        }

        return chain.withReadTimeout(readTimeout, TimeUnit.MILLISECONDS).withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS).withConnectTimeout(connTimeout, TimeUnit.MILLISECONDS).proceed(requestBuilder.build())
    }

    /**
     * A non-empty marker value wins over the real method. A POST carrying WMP_METHOD set to PUT
     * gets both override headers set to PUT; without the marker, both hold POST.
     */
    private fun addHeaderWmpParam(builder: Request.Builder, request: Request, headerParam: String) {
        var customMethod: String? = request.header(headerParam)
        if (customMethod.isNullOrEmpty()) {
            customMethod = request.method()
        }

        builder.header(LEGACY_CUSTOM_HEADER, customMethod)
        builder.header(DELIVERY_CUSTOM_HEADER, customMethod)
        builder.removeHeader(headerParam)
    }

    companion object {
        // 레거시용 헤더 필드
        const val LEGACY_CUSTOM_HEADER = "x-http-method-override"
        // 딜리버리용 헤더 필드
        const val DELIVERY_CUSTOM_HEADER = "wmp-http-method-override"

        const val TIMEOUT_CONNECT = "x-#connetTimeout"
        const val TIMEOUT_READ = "x-#readTimeout"
        const val TIMEOUT_WRITE = "x-#writeTimeout"
        const val WMP_METHOD = "x-#wmpMethod"
    }
}
