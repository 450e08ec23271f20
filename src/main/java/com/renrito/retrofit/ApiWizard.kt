package com.renrito.retrofit

import java.util.concurrent.TimeUnit

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiWizard {
    private const val TIMEOUT_SEC      = 30L
    private const val DEBUG_ADB_LOG    = false
    private const val DEBUG_OK_HTTP_PROFILER = false
    private const val DEBUG_STETHO     = false

    /**
     * ApiWizard 를 이용하여 Retrofit 생성
     *
     * @param service T 타입의 ApiInterface를 받음
     * @return Retrofit create
     */
    fun <T> create(service: Class<T>): T {
        return defaultRetrofit(null).create(service)
    }

    /**
     * ApiWizard 를 이용하여 Retrofit 생성
     *
     * @param url baseUrl
     * @param service T 타입의 ApiInterface를 받음
     * @return Retrofit create
     */
    fun <T> create(url: String?, service: Class<T>): T {
        return defaultRetrofit(url).create(service)
    }

    /**
     * Retrofit의 기본설정
     * Json 파싱 - GSON
     * 비동기 방식 - RxJava
     * Network 통신 - OkHttp
     *
     * @return Retrofit retrofit
     */
    private fun defaultRetrofit(baseUrl: String?): Retrofit {
        // ApiManager.initialize must have succeeded first, otherwise every create throws.
        if (!ApiManager.getInstance().initialized) {
            throw RuntimeException("ApiManager is not initialized.")
        }

        // Retrofit asks call adapter factories in the order they were added, so RxJava return
        // types are claimed before ApiCallAdapterFactory. Retrofit requires a base URL, so a
        // placeholder is used when none is given; endpoints then need absolute URLs.
        return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(ApiCallAdapterFactory.create())
                .client(createOkHttpClient())
                .baseUrl(if ( baseUrl.isNullOrEmpty() ) "http://192.168.2.1"  else baseUrl)      // baseUrl 이 없으면 임의의 값
                .build()
    }

    /**
     * Http Calling을 위한 OkHttpClient 생성
     * connectTimeout / writeTimeout / readTimeout - 30 SECOND

     */
    private fun createOkHttpClient(): OkHttpClient {

        /**
         * addNetworkInterceptor('network')
         * - Call 요청을 Network Layer에 직접 호출 하여 확인
         * - Redirection, Retry 같은 경우 다른 인터셉터 호출 시 List(count) 형태로 호출
         *
         * addInterceptor('application')
         * - Call 요청 OS Layer로 구현 되어 있음
         * - 같은 Call이더라도 한번 호출
         */

        val httpClient = OkHttpClient.Builder()
        // Each client gets its own dispatcher, so request limits are not shared between services.
        val dispatcher = Dispatcher()

        with(httpClient) {
            connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            dispatcher(dispatcher)
            // No HTTP response cache.
            cache(null)
            cookieJar(ApiManager.getInstance().cookie)
            // The header map is captured now, so reassigning defaultHeader later does not reach
            // clients already built. Per-request timeout headers override the 30 seconds above.
            addInterceptor(ApiInterceptor(ApiManager.getInstance().defaultHeader))
        }
        return httpClient.build()
    }
}
