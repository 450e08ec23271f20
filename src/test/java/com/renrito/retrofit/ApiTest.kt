/*
 * Drives the Retrofit wrapper end to end against a local MockWebServer. Each test queues canned
 * responses, makes calls through Api.legacy or through services built by ApiWizard.create, and
 * then checks what the callback, the server or ApiManager saw. setUp initializes the ApiManager
 * singleton before every test, because creating a service throws until that happens. result turns
 * the asynchronous enqueue into a blocking answer through a queue.
 */
package com.renrito.retrofit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.renrito.retrofit.legacy.LegacyApi
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.http.GET
import retrofit2.http.Url
import world1.test.com.myhelloworldtest.AppStart.Companion.settle
import world1.test.com.myhelloworldtest.retrofit.annotation.WmpApiCallCaching
import world1.test.com.myhelloworldtest.retrofit.annotation.WmpGsonToParse

/**
 * item carries both annotations, so its ResponseBody is parsed into Item and cached under "item";
 * items checks an Observable return type on a service built by ApiWizard.
 */
interface ItemService {
    /** Nested, so its binary name differs from its qualified name. */
    class Item {
        var name: String? = null
    }

    @WmpApiCallCaching("item")
    @WmpGsonToParse(Item::class)
    @GET
    fun item(@Url url: String): ApiCall<ResponseBody>

    @GET
    fun items(@Url url: String): Observable<Item>
}

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    /**
     * The header map every LegacyApi call takes first; being empty, it adds nothing beyond the
     * defaults and the interceptor's own headers.
     */
    private val none = emptyMap<String?, String?>()

    @Before
    fun setUp() {
        ApiManager.getInstance().initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    /**
     * result waits for each answer before returning, so answers never pile up across calls, and
     * one missing answer cannot be taken by a later call.
     */
    private val results = LinkedBlockingQueue<Any>()

    /** Enqueues [call] (or, [again], runs it again) and gives what reached its callback: call.response or the ApiCallException. */
    private fun <T> result(call: ApiCall<T>, again: Boolean = false): Any? {
        // reEnqueue reuses the callback from the earlier enqueue: the repeat run in
        // spentCallRunsAgainAndCancelCancels still lands in the queue without a new callback.
        if (again) call.reEnqueue() else call.enqueue(object : ApiCallback<T>() {
            override fun onSuccess(response: T, call: ApiCall<T>) {
                // Records call.response rather than the response argument. For a plain
                // ResponseBody call this is the body text ("ok" in resultsReachTheRightCallback);
                // for the annotated item call it is the parsed Item.
                results.add(call.response)
            }

            override fun onFailure(call: ApiCall<T>, t: ApiCallException) {
                results.add(t)
            }
        })
        // Blocks for up to ten seconds; on a timeout poll gives null, and the caller's assertion
        // then fails.
        return results.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun createThrowsUntilApiManagerIsInitialized() {
        // Nulls the private static instance by reflection. getInstance then yields an
        // uninitialized manager, and it is initialized again below so that create can be shown to
        // work.
        ApiManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        try {
            ApiWizard.create(LegacyApi::class.java)
            throw AssertionError("create worked before initialize")
        } catch (expected: RuntimeException) {
            assertEquals("ApiManager is not initialized.", expected.message)
        }
        ApiManager.getInstance().initialize(RuntimeEnvironment.getApplication())
        ApiWizard.create(LegacyApi::class.java)
    }

    @Test
    fun resultsReachTheRightCallback() {
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals("ok", result(Api.legacy.getRequest(none, url("/ok"))))
        assertEquals(500, ((result(Api.legacy.getRequest(none, url("/error"))) as ApiCallException).cause as HttpException).code())
        // A 204 also fails: with no body it reaches onFailure as an HttpException with code 204,
        // not onSuccess.
        assertEquals(204, ((result(Api.legacy.getRequest(none, url("/empty"))) as ApiCallException).cause as HttpException).code())
        val refused = url("/refused")
        // Shutting the server down first makes the connection fail, so the cause is an IOException
        // rather than an HttpException.
        server.shutdown()
        assertTrue((result(Api.legacy.getRequest(none, refused)) as ApiCallException).cause is IOException)
    }

    @Test
    fun spentCallRunsAgainAndCancelCancels() {
        // Four responses, one each for execute, reExecute, enqueue and reEnqueue; the request
        // count of 4 shows that each of them reached the network.
        repeat(4) { server.enqueue(MockResponse().setBody("ok")) }
        val executed = Api.legacy.getRequest(none, url("/again"))
        assertEquals("ok", executed.execute().body()?.string())
        // reExecute sends the already executed call again; a plain Retrofit Call may be executed
        // only once.
        assertEquals("ok", executed.reExecute().body()?.string())
        val enqueued = Api.legacy.getRequest(none, url("/again"))
        assertEquals("ok", result(enqueued))
        assertEquals("ok", result(enqueued, again = true))
        assertEquals(4, server.requestCount)

        val cancelled = Api.legacy.getRequest(none, url("/cancelled"))
        cancelled.cancel()
        assertTrue(cancelled.call.isCanceled)
        // Enqueueing a cancelled call still reports through onFailure, with an IOException as the
        // cause.
        assertTrue((result(cancelled) as ApiCallException).cause is IOException)
    }

    @Test
    fun activityCallbackRunsOnMainThreadAndDrivesProgressBar() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = ProgressBar(activity).apply { visibility = View.GONE }
        var onMain = false
        server.enqueue(MockResponse().setBody("ok"))
        // runOnUiThread(true) delivers the callback on the main looper. progressBar shows the bar
        // while the request is pending and hides it again after the response is handled.
        Api.legacy.getRequest(none, url("/ui")).runOnUiThread(true).progressBar(bar).enqueue(object : ApiCallback<ResponseBody>(activity) {
            override fun onSuccess(response: ResponseBody, call: ApiCall<ResponseBody>) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
            }

            override fun onFailure(call: ApiCall<ResponseBody>, t: ApiCallException) = Unit
        })
        assertEquals(View.VISIBLE, bar.visibility)
        // takeRequest waits until the request has reached the server; settle then waits for
        // OkHttp's thread and runs what it posted to the main looper.
        server.takeRequest()
        settle()
        assertTrue(onMain)
        assertEquals(View.GONE, bar.visibility)

        server.enqueue(MockResponse().setBody("ok"))
        val received = mutableListOf<String>()
        val delegate = object : ApiInternalCallback<ResponseBody> {
            override fun onInternalSuccess(response: ResponseBody, call: ApiCall<ResponseBody>) {
                received.add("delegate")
            }

            override fun onInternalFailure(call: ApiCall<ResponseBody>, t: ApiCallException) = Unit
        }
        // An ApiCallback built around an ApiInternalCallback hands the result to that delegate,
        // and its own onSuccess is not called, as received shows.
        Api.legacy.getRequest(none, url("/delegate")).enqueue(object : ApiCallback<ResponseBody>(delegate) {
            override fun onSuccess(response: ResponseBody, call: ApiCall<ResponseBody>) {
                received.add("onSuccess")
            }

            override fun onFailure(call: ApiCall<ResponseBody>, t: ApiCallException) = Unit
        })
        server.takeRequest()
        settle()
        assertEquals(listOf("delegate"), received)
    }

    @Test
    fun annotatedCallIsParsedAndCached() {
        ApiManager.DataStorage.clearAll()
        server.enqueue(MockResponse().setBody("""{"name":"a"}"""))
        val call = ApiWizard.create(url("/"), ItemService::class.java).item(url("/item"))
        assertEquals("a", (result(call) as ItemService.Item).name)
        // extraRawResponseData keeps the JSON text, and DataStorage caches that text, not the
        // Item, under the annotation's key.
        assertEquals("""{"name":"a"}""", call.extraRawResponseData)
        assertEquals("""{"name":"a"}""", ApiManager.DataStorage.getObject("item"))
    }

    @Test
    fun observableReturnTypeEmitsTheBody() {
        server.enqueue(MockResponse().setBody("""{"name":"b"}"""))
        assertEquals("b", ApiWizard.create(url("/"), ItemService::class.java).items(url("/items")).blockingFirst().name)
    }

    @Test
    fun eachRequestReachesTheServerAsBuilt() {
        // Seven responses for the seven calls below. Each call uses execute, so every request is
        // sent before the next one starts.
        repeat(7) { server.enqueue(MockResponse().setBody("ok")) }
        val api = Api.legacy
        val file = File.createTempFile("photo", ".jpg").apply { writeText("jpeg") }
        api.getRequest(none, url("/plain")).execute()
        // Retrofit encodes the plain query map, turning the space into %20. getRequestEncoded
        // passes the already encoded value unchanged, which gives the same path.
        api.getRequest(none, url("/query"), mapOf("q" to "a b")).execute()
        api.getRequestEncoded(none, url("/encoded"), mapOf("q" to "a%20b")).execute()
        api.postBodyRequest(none, url = url("/body"), body = RequestBody.create(MediaType.get("text/plain"), "text")).execute()
        // Form fields are URL-encoded in the body, so v w arrives as v%20w.
        api.postFieldMapRequest(none, url = url("/form"), fieldMap = mapOf("k" to "v w")).execute()
        api.postMultipartRequest(none, url = url("/multipart"), params = mapOf("k" to "v"), filePart = ApiUtils.getMultiPart("file", file)).execute()
        api.postRequest(none, url = url("/post")).execute()

        fun next() = server.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("GET /plain", next().let { "${it.method} ${it.path}" })
        assertEquals("GET /query?q=a%20b", next().let { "${it.method} ${it.path}" })
        assertEquals("GET /encoded?q=a%20b", next().let { "${it.method} ${it.path}" })
        assertEquals("POST /body text", next().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        assertEquals("POST /form k=v%20w", next().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        val multipart = next().body.readUtf8()
        assertTrue(multipart, multipart.contains("name=\"k\"") && multipart.contains("name=\"file\"; filename=\"${file.name}\"") && multipart.contains("jpeg"))
        assertEquals("POST /post", next().let { "${it.method} ${it.path}" })
    }

    @Test
    fun interceptorMergesHeadersOverridesMethodAndTakesTimeouts() {
        val manager = ApiManager.getInstance()
        // defaultHeader is captured when create runs: resetting it to empty before the calls still
        // leaves x-default on the request.
        manager.defaultHeader = mapOf("x-default" to "d")
        val api = ApiWizard.create(url("/"), LegacyApi::class.java)
        manager.defaultHeader = LinkedHashMap()
        // Timeout values travel as request headers to ApiInterceptor, which strips them before
        // sending, as the null checks below show.
        val timeouts = mapOf<String?, String?>("x-caller" to "c", ApiInterceptor.TIMEOUT_CONNECT to "5000", ApiInterceptor.TIMEOUT_WRITE to "5000")
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // The two-second body delay outlasts the 200 ms read timeout given below.
        server.enqueue(MockResponse().setBody("late").setBodyDelay(2, TimeUnit.SECONDS))
        api.getRequest(timeouts, url("/get")).execute()
        // postRequest takes the method name as a string. PUT reaches the server in the LEGACY and
        // DELIVERY headers, and no WMP_METHOD header is left.
        api.postRequest(none, "PUT", url("/put")).execute()

        val get = server.takeRequest()
        assertEquals("d", get.getHeader("x-default"))
        assertEquals("c", get.getHeader("x-caller"))
        assertEquals("GET", get.getHeader(ApiInterceptor.LEGACY_CUSTOM_HEADER))
        assertNull(get.getHeader(ApiInterceptor.TIMEOUT_CONNECT))
        assertNull(get.getHeader(ApiInterceptor.TIMEOUT_WRITE))
        val put = server.takeRequest()
        assertEquals("PUT", put.getHeader(ApiInterceptor.LEGACY_CUSTOM_HEADER))
        assertEquals("PUT", put.getHeader(ApiInterceptor.DELIVERY_CUSTOM_HEADER))
        assertNull(put.getHeader(ApiInterceptor.WMP_METHOD))

        val readTimeout = mapOf<String?, String?>(ApiInterceptor.TIMEOUT_READ to "200")
        try {
            // The headers arrive at once and only the body is delayed, so the read of the body is
            // what times out.
            api.getRequest(readTimeout, url("/slow")).execute().body()?.string()
            throw AssertionError("the 200 ms read timeout was not applied")
        } catch (expected: SocketTimeoutException) {
        }
        assertNull(server.takeRequest().getHeader(ApiInterceptor.TIMEOUT_READ))
    }

    @Test
    fun cookieFromOneResponseIsSentWithTheNextRequest() {
        // A service from ApiWizard keeps cookies between calls, so the second request sends back
        // the first response's Set-Cookie.
        val api = ApiWizard.create(url("/"), LegacyApi::class.java)
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc"))
        server.enqueue(MockResponse())
        api.getRequest(none, url("/login")).execute()
        api.getRequest(none, url("/next")).execute()
        server.takeRequest()
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
