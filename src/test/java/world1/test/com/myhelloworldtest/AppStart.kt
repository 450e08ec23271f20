/*
 * Boots the real MainActivity under Robolectric against a local server and prints what the screen
 * ends up showing. launch and settle are shared with the other tests. launch points the
 * inappupdate.url property at the server, builds the activity, and waits for the config request
 * and its callbacks.
 */
package world1.test.com.myhelloworldtest

import android.os.Looper
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app: the real MainActivity in Robolectric, its config (the file named by -Dconfig, else
 * a 404) served on this machine. The store stand-in keeps its default, so it offers no update.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Sends android.util.Log output to standard output so it appears in the run's log.
        ShadowLog.stream = System.out
        val server = MockWebServer()
        val config = System.getProperty("config")
        server.enqueue(if (config == null) MockResponse().setResponseCode(404) else MockResponse().setBody(File(config).readText()))
        // The extra pause and resume run the activity's resume path a second time after the config
        // has been handled.
        val activity = launch(server).pause().resume().get()
        settle()
        println("tv_1: " + activity.findViewById<TextView>(R.id.tv_1).text)
        // Printed only when a snackbar is on screen, since findViewById gives null otherwise.
        activity.findViewById<TextView>(R.id.snackbar_text)?.let { println("Snackbar: " + it.text) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        server.shutdown()
    }

    companion object {
        /** Builds MainActivity through create, start and resume, and waits until its config request is answered. */
        fun launch(server: MockWebServer): ActivityController<MainActivity> {
            // Set before setup so that the activity's config request goes to this server.
            System.setProperty("inappupdate.url", server.url("/inappupdate.json").toString())
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Waits up to ten seconds; on a timeout it returns null and launch carries on anyway.
            server.takeRequest(10, TimeUnit.SECONDS)
            settle()
            return controller
        }

        /** Waits until OkHttp's threads have run their callbacks (they carry the URL in their name meanwhile), then runs the main looper. */
        fun settle() {
            // Polls every 10 ms while any thread with OkHttp's per-request name prefix is alive.
            // idle then runs whatever those threads posted to the main looper.
            while (Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }) Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
