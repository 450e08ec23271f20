package com.renrito.retrofit

import com.renrito.retrofit.legacy.LegacyApi
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyApiTest {
    private val server = MockWebServer()
    private val none = emptyMap<String?, String?>()

    @Before
    fun setUp() {
        ApiManager.getInstance().initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    @Test
    fun eachRequestReachesTheServerAsBuilt() {
        repeat(7) { server.enqueue(MockResponse().setBody("ok")) }
        val api = Api.legacy
        val file = File.createTempFile("photo", ".jpg").apply { writeText("jpeg") }
        api.getRequest(none, url("/plain")).execute()
        api.getRequest(none, url("/query"), mapOf("q" to "a b")).execute()
        api.getRequestEncoded(none, url("/encoded"), mapOf("q" to "a%20b")).execute()
        api.postBodyRequest(none, url = url("/body"), body = RequestBody.create(MediaType.get("text/plain"), "text")).execute()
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
        manager.defaultHeader = mapOf("x-default" to "d")
        val api = ApiWizard.create(url("/"), LegacyApi::class.java)
        manager.defaultHeader = LinkedHashMap()
        val timeouts = mapOf<String?, String?>("x-caller" to "c", ApiInterceptor.TIMEOUT_CONNECT to "5000", ApiInterceptor.TIMEOUT_WRITE to "5000")
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody("late").setBodyDelay(2, TimeUnit.SECONDS))
        api.getRequest(timeouts, url("/get")).execute()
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
            api.getRequest(readTimeout, url("/slow")).execute().body()?.string()
            throw AssertionError("the 200 ms read timeout was not applied")
        } catch (expected: SocketTimeoutException) {
        }
        assertNull(server.takeRequest().getHeader(ApiInterceptor.TIMEOUT_READ))
    }

    @Test
    fun cookieFromOneResponseIsSentWithTheNextRequest() {
        val api = ApiWizard.create(url("/"), LegacyApi::class.java)
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc"))
        server.enqueue(MockResponse())
        api.getRequest(none, url("/login")).execute()
        api.getRequest(none, url("/next")).execute()
        server.takeRequest()
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
