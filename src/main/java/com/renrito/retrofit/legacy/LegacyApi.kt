/*
 * Declares Retrofit endpoints that take the complete target URL through @Url, so no path is fixed
 * here, plus caller-built headers through @HeaderMap. Every method returns an ApiCall, which wraps
 * ResponseBody except in getInappUpdate, where it wraps MainActivity.InAppUpdate. The POST methods
 * also send an "x-#wmpMethod" header whose value defaults to "POST" unless the caller passes
 * another.
 */
package com.renrito.retrofit.legacy

import com.renrito.retrofit.ApiCall
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Url
import world1.test.com.myhelloworldtest.MainActivity

interface LegacyApi {

    @GET
    fun getInappUpdate(@Url url : String) : ApiCall<MainActivity.InAppUpdate>

    @GET
    fun getRequest(@HeaderMap headerMap: Map<String?, String?>, @Url url: String): ApiCall<ResponseBody>

    @GET
    fun getRequest(
        @HeaderMap headerMap: Map<String?, String?>,
        @Url url: String,
        @QueryMap queryMap: Map<String?, String?>?
    ): ApiCall<ResponseBody>

    /**
     * Same as the query overload above it, but encoded = true makes Retrofit send the query keys
     * and values as given instead of percent-encoding them again.
     */
    @GET
    fun getRequestEncoded(
        @HeaderMap headerMap: Map<String?, String?>,
        @Url url: String,
        @QueryMap(encoded = true) queryMap: Map<String?, String?>?
    ): ApiCall<ResponseBody>

    @POST
    fun postBodyRequest(
        @HeaderMap headerMap: Map<String?, String?>,
        @Header("x-#wmpMethod") method : String = "POST",
        @Url url: String,
        @Body body: RequestBody
    ): ApiCall<ResponseBody>

    @FormUrlEncoded
    @POST
    fun postFieldMapRequest(
        @HeaderMap headerMap: Map<String?, String?>,
        @Header("x-#wmpMethod") method : String = "POST",
        @Url url: String,
        @FieldMap fieldMap: Map<String?, String?>?
    ): ApiCall<ResponseBody>

    /**
     * Each string in params is sent as its own part, alongside the one filePart.
     */
    @Multipart
    @POST
    fun postMultipartRequest(
        @HeaderMap headerMap: Map<String?, String?>,
        @Header("x-#wmpMethod") method : String = "POST",
        @Url url: String,
        @PartMap params: Map<String?, String?>?,
        @Part filePart: MultipartBody.Part
    ): ApiCall<ResponseBody>

    @POST
    fun postRequest(
        @HeaderMap headerMap: Map<String?, String?>,
        @Header("x-#wmpMethod") method : String = "POST",
        @Url url: String
    ): ApiCall<ResponseBody>
}
