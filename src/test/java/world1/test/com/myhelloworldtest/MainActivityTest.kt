package world1.test.com.myhelloworldtest

import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsVersion() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{}"))
        System.setProperty("inappupdate.url", server.url("/inappupdate.json").toString())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ver: 1.0 [1]", activity.findViewById<TextView>(R.id.tv_1).text.toString())
        server.shutdown()
    }
}
