/*
 * Exercises MainActivity's in-app update handling against PlayStore, the state the Play Core
 * classes read. Each test sets the offered version and the config body, launches through
 * AppStart.launch, and checks the started flow, install status, listeners, snackbar or toast. The
 * config field inappupdate selects the mode: 0 starts a flexible flow and 1 an immediate one. A
 * missing field or 2 makes no update manager, and a failed config request falls back to immediate.
 */
package world1.test.com.myhelloworldtest

import android.app.Activity
import android.widget.TextView
import com.google.android.play.core.appupdate.PlayStore
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.renrito.retrofit.ApiManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast
import world1.test.com.myhelloworldtest.AppStart.Companion.settle

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @Before
    fun resetStore() {
        PlayStore.offeredVersionCode = null
        PlayStore.installStatus = InstallStatus.UNKNOWN
        PlayStore.immediateInProgress = false
        PlayStore.listeners.clear()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Starts the app with [config] as the config's body (null: a 404) and [offered] on the store. */
    private fun start(config: String?, offered: Int? = null): ActivityController<MainActivity> {
        PlayStore.offeredVersionCode = offered
        server.enqueue(if (config == null) MockResponse().setResponseCode(404) else MockResponse().setBody(config))
        return AppStart.launch(server)
    }

    private fun assertFlowStarted(controller: ActivityController<MainActivity>, type: Int): IntentForResult {
        // Pops the next activity started for a result; startUpdateFlowForResult opens the update
        // screen this way, so each check consumes one flow.
        val flow = shadowOf(controller.get()).nextStartedActivityForResult
        assertNotNull("no update flow started", flow)
        assertEquals(1101, flow.requestCode)
        // The update type travels as the updateType extra of the flow's intent, and -1 marks a
        // missing extra.
        assertEquals(type, flow.intent.getIntExtra("updateType", -1))
        return flow
    }

    @Test
    fun showsVersionAndInitializesApiManager() {
        val activity = start("{}").get()
        assertEquals("ver: 1.0 [1]", activity.findViewById<TextView>(R.id.tv_1).text.toString())
        assertTrue(ApiManager.getInstance().initialized)
    }

    @Test
    fun flexibleUpdateStartsAndListensToTheDownload() {
        val controller = start("""{"inappupdate":0}""", offered = 2)
        assertFlowStarted(controller, AppUpdateType.FLEXIBLE)
        // One install listener is registered, and launch's settle already let the posted
        // DOWNLOADING and DOWNLOADED reports run.
        assertEquals(1, PlayStore.listeners.size)
        assertEquals(InstallStatus.DOWNLOADED, PlayStore.installStatus)
    }

    @Test
    fun downloadedFlexibleUpdateOffersRestartThatCompletesIt() {
        val activity = start("""{"inappupdate":0}""", offered = 2).pause().resume().get()
        settle()
        assertEquals("An update has just been downloaded.", activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // Clicking the action must call completeUpdate, the only path that moves PlayStore to
        // INSTALLED.
        activity.findViewById<TextView>(R.id.snackbar_action).performClick()
        settle()
        assertEquals(InstallStatus.INSTALLED, PlayStore.installStatus)
    }

    @Test
    fun immediateUpdateStartsAndStartsAgainOnResume() {
        val controller = start("""{"inappupdate":1}""", offered = 2)
        assertFlowStarted(controller, AppUpdateType.IMMEDIATE)
        // The immediate flow set immediateInProgress, so after resume the info reports
        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS and the immediate flow must start once more.
        controller.pause().resume()
        settle()
        assertFlowStarted(controller, AppUpdateType.IMMEDIATE)
    }

    @Test
    fun failedConfigRequestAsksForImmediateUpdate() {
        assertFlowStarted(start(null, offered = 2), AppUpdateType.IMMEDIATE)
    }

    @Test
    fun missingOrOtherModeStartsNoCheck() {
        // Both launches share the server, and each start queues one response for its own config
        // request.
        assertNull(start("{}", offered = 2).get().inAppUpdateManager)
        assertNull(start("""{"inappupdate":2}""", offered = 2).get().inAppUpdateManager)
    }

    @Test
    fun cancelledUpdateShowsToast() {
        val controller = start("""{"inappupdate":0}""", offered = 2)
        val flow = assertFlowStarted(controller, AppUpdateType.FLEXIBLE)
        // Delivers RESULT_CANCELED for the flow's intent to the activity, which must then show the
        // cancel toast.
        shadowOf(controller.get()).receiveResult(flow.intent, Activity.RESULT_CANCELED, null)
        assertEquals("업데이트가 취소 되었습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun destroyUnregistersInstallListener() {
        val controller = start("""{"inappupdate":0}""", offered = 2)
        // Destroying the activity must remove the listener registered during the flexible flow.
        controller.pause().stop().destroy()
        assertTrue(PlayStore.listeners.isEmpty())
    }

    @Test
    fun destroyBeforeTheConfigArrivesStartsNoCheck() {
        // The one-second header delay keeps the config answer in flight until after destroy, so
        // its callback finds a destroyed activity.
        server.enqueue(MockResponse().setBody("""{"inappupdate":1}""").setHeadersDelay(1, TimeUnit.SECONDS))
        System.setProperty("inappupdate.url", server.url("/inappupdate.json").toString())
        // Built by hand rather than through launch, because launch's settle would deliver the
        // answer before destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        server.takeRequest(10, TimeUnit.SECONDS)
        controller.pause().stop().destroy()
        settle()
        assertNull(controller.get().inAppUpdateManager)
    }

    @Test
    fun noNewerVersionStartsNothing() {
        // Offering 1 does not exceed the installed version code, so the info reports
        // UPDATE_NOT_AVAILABLE: the manager exists, but no flow starts.
        val controller = start("""{"inappupdate":0}""", offered = 1)
        assertNotNull(controller.get().inAppUpdateManager)
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }
}
