/*
 * Checks ApiManager's typed key store and its tag-to-disposable registry, and ApiUtils' encoding,
 * query merging and request-body builders. The tests run under Robolectric so that Activity and
 * Application objects exist. DataStorage is one shared object, so its test clears it first and
 * last.
 */
package com.renrito.retrofit

import android.app.Activity
import com.renrito.retrofit.ApiDataStorage.Type
import io.reactivex.disposables.Disposables
import java.io.File
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    @Test
    fun dataStorageKeepsTypesApart() {
        val storage = ApiManager.DataStorage
        storage.clearAll()
        storage.setObject("k", "main")
        storage.setObject("k", "category", Type.CATEGORY)
        storage.setObject("u", "unknown", Type.UNKNOWN)
        assertEquals("main", storage.getObject("k"))
        assertEquals("category", storage.getObject("k", Type.CATEGORY))
        // UNKNOWN shares MAIN's map: the value is read back under MAIN, and the MAIN removal below
        // removes it from main.
        assertEquals("unknown", storage.getObject("u", Type.MAIN))
        // Several keys go in one call, and the CATEGORY entry under the same key k survives.
        storage.removeData(Type.MAIN, "k", "u")
        assertFalse(storage.main.containsKey("k") || storage.main.containsKey("u"))
        assertEquals("category", storage.getObject("k", Type.CATEGORY))
        storage.clearAll()
        assertTrue(storage.category.isEmpty())
    }

    @Test
    fun cancelDisposesByTagAndRemoveOnlyForgets() {
        val manager = ApiManager()
        // Five independent disposables, the most a List destructuring declaration allows, so each
        // tag's isDisposed flag can be checked on its own.
        val (a, b, c, d, e) = List(5) { Disposables.empty() }
        manager.add("a", a)
        manager.add("b", b)
        manager.add("c", c)
        manager.add("d", d)
        manager.add("e", e)
        manager.cancel("a")
        assertTrue(a.isDisposed && !b.isDisposed)
        manager.cancel("b", "c")
        assertTrue(b.isDisposed && c.isDisposed && !d.isDisposed)
        // remove forgets d without disposing it, so cancelAll afterwards disposes e but leaves d
        // alive.
        manager.remove("d")
        manager.cancelAll()
        assertTrue(e.isDisposed && !d.isDisposed)
    }

    @Test
    fun utilsEncodeMergeAndBuildBodies() {
        // Map keys and values are encoded alike: the space becomes + and & becomes %26.
        assertEquals(mapOf("a+b" to "c%26d"), ApiUtils.getUTF8Encoding(mapOf("a b" to "c&d")))
        // Non-ASCII text becomes percent-encoded UTF-8 bytes, and the space again becomes a plus.
        assertEquals("%ED%95%9C+1", ApiUtils.getUTF8Encoding("한 1"))
        // A key already in the URL's query is dropped from the map even when it has another value,
        // so a=9 loses to a=1 and only b remains.
        assertEquals(mapOf("b" to "2"), ApiUtils.parameterIntegration("http://host/?a=1", mutableMapOf("a" to "9", "b" to "2")))

        val body = ApiUtils.getRequestBody(JSONObject().put("k", "v"))
        assertEquals("application/json;charset=UTF-8", body.contentType().toString())
        assertEquals("""{"k":"v"}""", Buffer().also { body.writeTo(it) }.readUtf8())

        val file = File.createTempFile("photo", ".jpg")
        val part = ApiUtils.getMultiPart("file", file)
        assertEquals("form-data; name=\"file\"; filename=\"${file.name}\"", part.headers()?.get("Content-Disposition"))
        assertEquals("image/jpeg", part.body().contentType().toString())

        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertSame(activity, ApiUtils.getActivityContext(activity))
        // The application context is not an Activity, so the lookup gives null.
        assertNull(ApiUtils.getActivityContext(RuntimeEnvironment.getApplication()))
    }
}
