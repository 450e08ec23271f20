/*
 * Receives internal results from ApiCall and routes them to onSuccess or onFailure, or hands both
 * to a supplied ApiInternalCallback instead. When a context is set and the call asks for the UI
 * thread, the progress bar is hidden and the handler runs on the hosting activity's UI thread.
 * Otherwise both run on the calling thread.
 */
package com.renrito.retrofit

import android.content.Context

abstract class ApiCallback<T>: ApiInternalCallback<T> {
    var context: Context? = null
    private var apiInternalCallback: ApiInternalCallback<T>?= null
    
    constructor()
    constructor(context: Context?) {
        this.context    = context
    }
    constructor(apiInternalCallback: ApiInternalCallback<T>) {
        this.context                    = null
        this.apiInternalCallback        = apiInternalCallback
    }
    constructor(context: Context?, apiInternalCallback: ApiInternalCallback<T>) {
        this.context                    = context
        this.apiInternalCallback        = apiInternalCallback
    }

    override fun onInternalSuccess(response: T, call: ApiCall<T>) {
        // A delegate takes over completely, so onSuccess is never called and the progress bar is
        // left to it.
        if(apiInternalCallback != null) {
            apiInternalCallback?.onInternalSuccess(response, call)
        }
        else {
            context?.let {
                if(call.runOnUiThread) {
                    val activity    = ApiUtils.getActivityContext(it)
                    activity?.run {
                        this.runOnUiThread {
                            if(call.progressBar != null) {
                                call.setProgressBarVisibility(it, false)
                            }
                            onSuccess(response, call)
                        }
                        // Returns after posting so the handler does not also run on the calling
                        // thread; without an activity, control falls through to the direct path
                        // below.
                        return
                    }
                }
            }

            if(call.progressBar != null) {
                // On this path, setProgressBarVisibility changes nothing unless runOnUiThread is
                // set.
                call.setProgressBarVisibility(context, false)
            }
            onSuccess(response, call)
        }
    }

    override fun onInternalFailure(call: ApiCall<T>, t: ApiCallException) {
        // Follows the same dispatch as onInternalSuccess, but for failures.
        if(apiInternalCallback != null) {
            apiInternalCallback?.onInternalFailure(call, t)
        }
        else {context?.let {
                if(call.runOnUiThread) {
                    val activity    = ApiUtils.getActivityContext(it)
                    activity?.run {
                        this.runOnUiThread {
                            if(call.progressBar != null) {
                                call.setProgressBarVisibility(it, false)
                            }
                            onFailure(call, t)
                        }
                        return
                    }
                }
            }

            if(call.progressBar != null) {
                call.setProgressBarVisibility(context, false)
            }
            onFailure(call, t)
        }
    }
    abstract fun onSuccess(response: T, call: ApiCall<T>)
    abstract fun onFailure(call: ApiCall<T>, t: ApiCallException)
}
