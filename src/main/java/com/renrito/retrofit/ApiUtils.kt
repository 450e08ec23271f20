/*
 * Stateless request helpers. They URL-encode parameters as UTF-8, drop body parameters that a URL
 * query already carries, wrap JSON or a file as an OkHttp body, and find an Activity from a
 * Context.
 */
package com.renrito.retrofit

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.View

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlin.jvm.JvmStatic

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

object ApiUtils {

    /**
     * UTF-8 URLEncoding
     *
     * @param params Map<String, String>
     * @return Map<String, String>
     * @throws UnsupportedEncodingException
     */
    @Throws(UnsupportedEncodingException::class)
    @JvmStatic
    fun getUTF8Encoding(params: Map<String, String>?): Map<String, String> {

        // Null or empty input gives an empty map. URLEncoder turns spaces into plus signs, so {"a
        // b": "c&d"} becomes {"a+b": "c%26d"}.
        val encodeParams = LinkedHashMap<String, String>()

        if (params != null && !params.isEmpty()) {
            for ((key, value) in params) {
                val encodeKey = URLEncoder.encode(key, "UTF-8")
                val encodeValue = URLEncoder.encode(value, "UTF-8")
                encodeParams[encodeKey] = encodeValue
            }
        }
        return encodeParams
    }

    /**
     * UTF-8 URLEncoding
     *
     * @param params String
     * @return String
     * @throws UnsupportedEncodingException
     */
    @Throws(UnsupportedEncodingException::class)
    @JvmStatic
    fun getUTF8Encoding(params: String?): String {

        // A null input returns an empty string instead of throwing.
        var encodeParams = ""

        if (params != null) {
            encodeParams = URLEncoder.encode(params, "UTF-8")
        }
        return encodeParams
    }

    @JvmStatic
    fun parameterIntegration(uri: String?, params: MutableMap<String, String>?): Map<String, String> {
        val parameters = LinkedHashMap<String, String>()
        val httpUrl = HttpUrl.parse(uri)
        if (httpUrl != null) {
            val querys = httpUrl.queryParameterNames()
            for (key in querys) {
                if (params != null) {
                    if (params[key] != null) {
                        params.remove(key)
                    }
                }
            }
        }

        return params ?: parameters
    }

    /**
     * POST 방식 파라미터를 RequestBody 생성
     *
     * @param json JSONObject
     * @return RequestBody
     */
    @JvmStatic
    fun getRequestBody(json: JSONObject): RequestBody {
        // Serializes the whole object with toString() and labels the body as UTF-8 JSON.
        return RequestBody.create(MediaType.get("application/json;charset=UTF-8"), json.toString())
    }


    @JvmStatic
    fun getMultiPart(name: String, file: File): MultipartBody.Part {
        // The media type is always image/jpeg, whatever the file holds, and the part's filename is
        // the file's own name.
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
        return MultipartBody.Part.createFormData(name, file.name, requestBody)
    }

    @JvmStatic
    fun getActivityContext(context: Context?): Activity? {
        // Returns the context itself when it is an Activity. A null context, or an ordinary
        // non-Activity one such as the application context, gives null.
        var activity: Activity? = null
        if (context != null) {
            if (context is Activity) {
                activity = context
            } else if (context is Fragment) {
                activity = context.activity
            } else if (context is View) {
                if (context is Activity) {
                    activity = context
                } else if (context is Fragment) {
                    activity = context.activity
                }
            }
        }
        return activity
    }
}
