/*
 * Wraps a Retrofit call in a fluent builder that records a tag, a UI-thread flag, data storage, a
 * duplicate flag and a progress bar, then sends the request through execute or enqueue. On an
 * asynchronous reply, the internal callback unwraps the body and applies caching or re-parsing
 * from annotations on the invoked service method. It then hands the result to the caller's
 * ApiCallback. The re-methods clone a call that has already run before sending again. The progress
 * bar is shown on enqueue and hidden by the callback.
 */
package com.renrito.retrofit

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Request
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Invocation
import retrofit2.Response

import world1.test.com.myhelloworldtest.retrofit.annotation.WmpApiCallCaching
import world1.test.com.myhelloworldtest.retrofit.annotation.WmpGsonToParse

open class ApiCall<T>(call: Call<T>) {
    private var callBack: ApiCallback<T>?= null
    /**
     * Stays -1 until tag() sets it, and getRequestTag returns it unchanged.
     */
    private var requestTag = -1
    var runOnUiThread = false
        private set
    var ds: ApiDataStorage? = null
        private set
    var duplicated = false
        private set
    var progressBar: ProgressBar ?= null
        private set

    var extraRawResponseData: String?= null
        private set

    /**
     * retrofit2.Call
     */
    var call = call

    /**
     * 생성 시점에 ApiCall이 취소됐을 경우 True를 반환한다.
     */
    val isCanceled = call.isCanceled

    /**
     * 생성 시점에 ApiCall이 실행됐을 경우 True를 반환한다.
     */
    val isExecuted  = call.isExecuted

    /**
     * {@link retrofit2.Response#body()}
     */
    var response: Any ?= null

    /**
     * Read once from the call given to the constructor and not refreshed when call is later
     * replaced by a clone.
     */
    val request: Request = call.request()

    /**
     * Tag를 등록한다.
     * @param tag 태그
     */
    fun tag(tag: Int): ApiCall<T> {
        requestTag = tag
        return this
    }

    /**
     * 응답값에 대해 유아이 쓰레드 처리 여부
     * @param mainThread True 메인 쓰레드에서 실행
     */
    fun runOnUiThread(mainThread: Boolean): ApiCall<T> {
        runOnUiThread = mainThread
        return this
    }

    /**
     * datastorage 처리 여부
     * @param storage datastorage 정보 설정
     */
    fun dataStorage(storage: ApiDataStorage): ApiCall<T> {
        this.ds = storage
        return this
    }
    /**
     * 해당 api 중복 호출 여부
     * @param duplicate 중복 호출 여부. default로 false값 설정.
     */
    fun duplicate(duplicate: Boolean): ApiCall<T> {
        this.duplicated = duplicate
        return this
    }

    /**
     * progressbar 설정한다.
     * @param progressBar progressbar
     */
    fun progressBar(progressBar: ProgressBar): ApiCall<T> {
        this.progressBar = progressBar
        return this
    }

    fun getRequestTag(): Int {
        return requestTag
    }

    fun cancel() {
        call.cancel()
    }

    /**
     * 이미 호출이 끝난 객체를 재활용시 사용한다.
     */
    fun reEnqueue(): ApiCall<T> {
        // An executed Retrofit call cannot run again, so a clone replaces it; without this,
        // enqueue would return without sending.
        if(call.isExecuted) {
            call = call.clone()
        }
        // Reuses the callback stored by the previous enqueue.
        return enqueue(callBack)
    }

    /**
     * 이미 호출이 끝난 객체를 재활용시 사용한다.
     */
    @Throws(IOException::class)
    fun reExecute(): Response<T> {
        if(call.isExecuted) {
            call = call.clone()
        }
        return execute()
    }

    @Throws(IOException::class)
    fun execute(): Response<T> {
        return call.execute()
    }

    /**
     * Retrofit invokes this for each enqueued request; a non-2xx status or a null body becomes an
     * ApiCallException wrapping HttpException.
     */
    private val apiCallBack = object: Callback<T> {
        override fun onResponse(call: Call<T>, res: Response<T>) {
            if (res.isSuccessful) {
                val body = res.body()
                if(body != null) {
                    val isResponseBody = (body is ResponseBody)
                    // A raw ResponseBody is read into a String here, and body.string() consumes
                    // the stream, so it is read only once.
                    response = if (body is ResponseBody) {
                        body.string()
                    } else body

                    // Annotations come from the service method that Retrofit stores under the
                    // Invocation tag; with none, response keeps the plain body.
                    request.tag(Invocation::class.java)?.method()?.annotations?.forEach {
                        if(it is WmpApiCallCaching) {
                            // A typed body is re-serialized to JSON, so the cache stores text
                            // keyed by the annotation value; an empty key skips caching.
                            val rawData: Any? = if (isResponseBody) response else Gson().toJson(body)
                            if(!it.value.isEmpty() && rawData != null) {
                                ApiManager.DataStorage.setObject(it.value, rawData)
                            }
                        }
                        else if(it is WmpGsonToParse) {
                            // WmpGsonToParse needs the body as a String, so typed service methods
                            // fail here. Otherwise the text is kept in extraRawResponseData and
                            // response becomes an instance of toParseClass.
                            if(!isResponseBody) throw RuntimeException("This apiCall is only ResponseBody.")
                            extraRawResponseData = response as String?
                            val gson   = Gson()
                            response   = gson.fromJson(response as String, it.toParseClass.java)
                        }
                    }
                    // The callback gets the original body, while processed output is read from
                    // response on this ApiCall.
                    callBack?.onInternalSuccess(body, this@ApiCall)
                }
                else {
                    callBack?.onInternalFailure(this@ApiCall, ApiCallException(HttpException(res)))
                }
            }
            else {
                callBack?.onInternalFailure(this@ApiCall, ApiCallException(HttpException(res)))
            }
        }
        override fun onFailure(call: Call<T>, t: Throwable) {
            callBack?.onInternalFailure(this@ApiCall, ApiCallException(t))
        }
    }

    fun setProgressBarVisibility(context: Context?, visible: Boolean) {
        progressBar?.let { bar ->
            context?.run {
                // Without runOnUiThread the bar is never changed. With it, the change is posted to
                // the hosting activity's UI thread, and nothing happens if the context yields no
                // activity.
                if( !runOnUiThread ) return@run
                val activity    = ApiUtils.getActivityContext(this)
                activity?.runOnUiThread {
                    bar.visibility   = if(visible) {
                        View.VISIBLE
                    }
                    else {
                        View.GONE
                    }
                }
            }
        }
    }

    /**
     * 비동기전 초기 작업
     */
    open fun enqueue(callBack: ApiCallback<T>?): ApiCall<T> {
        this.callBack = callBack
        // An executed call is not sent again and only the callback is replaced, so resending needs
        // reEnqueue.
        if(call.isExecuted) {
            return this
        }
        setProgressBarVisibility(callBack?.context, true)
        call.enqueue(apiCallBack)
        return this
    }
}
