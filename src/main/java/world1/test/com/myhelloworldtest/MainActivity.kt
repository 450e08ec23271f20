/*
 * Shows the app's version on start, then requests an update config through Api.legacy and keeps
 * the returned call in configCall. The response's inappupdate value selects a flexible or
 * immediate update: an InAppUpdateManager is created, asked for update info, and handed that info
 * with the matching type. A failed request runs the immediate path unless it was cancelled.
 * onActivityResult, onResume and onDestroy forward to the manager once the config callback has
 * created one. getVersionInfo formats the version name and code.
 */
package world1.test.com.myhelloworldtest

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.renrito.retrofit.Api
import com.renrito.retrofit.ApiCall
import com.renrito.retrofit.ApiCallException
import com.renrito.retrofit.ApiCallback
import com.renrito.retrofit.ApiManager

class MainActivity : AppCompatActivity() {

    /**
     * Null until a config callback creates a manager, so the lifecycle forwards below do nothing
     * before then.
     */
    var inAppUpdateManager: InAppUpdateManager? = null
    var msg: TextView? = null
    /**
     * Handle returned by enqueue; onDestroy cancels it, and onFailure then returns early.
     */
    var configCall: ApiCall<InAppUpdate>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("@@##", "######## onCreate")
        setContentView(R.layout.activity_main)


        // Prints a string such as "ver: 1.0 [3]", or "Unknown" when the package lookup fails.
        findViewById<TextView>(R.id.tv_1).text = getVersionInfo(this)
        msg = findViewById<TextView>(R.id.tv_2)


        // Set up before the request below is built through Api.legacy.
        ApiManager.getInstance().initialize(this)

        // inappupdate: 0 = flexible update, 1 = immediate update; on failure an immediate update is requested
        val call = Api.legacy.getInappUpdate(System.getProperty("inappupdate.url", "http://192.168.2.1/inappupdate.json"))
        configCall = call.enqueue(object : ApiCallback<InAppUpdate>() {
            override fun onSuccess(response: InAppUpdate, call: ApiCall<InAppUpdate>) {
                // Any value other than 0 or 1, such as the field's initial -1, takes neither
                // branch and requests no update.
                if (response.inappupdate == 0) {
                    // This catch only sees exceptions thrown while building the manager or
                    // starting the check; errors reported later arrive in onFail instead.
                    try {
                        inAppUpdateManager = InAppUpdateManager(this@MainActivity)
                        inAppUpdateManager?.getAvailableVersionCode(object: InAppUpdateManager.onUpdateCheckListener {
                            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                                // Used only in the log line; the update request does not compare
                                // versions here.
                                var currentVer = getVersionInfo(this@MainActivity)
                                Log.w("InAppUpdateManager", "FLEXIBLE current $currentVer code = [${appUpdateInfo.availableVersionCode()}], [${InAppUpdateManager.toStringUpdateAvailability(appUpdateInfo.updateAvailability())}], installStatus = [${InAppUpdateManager.toStringInstallStatus(appUpdateInfo.installStatus())}]")
                                // FLEXIBLE matches the value 0 in the inappupdate rule above.
                                inAppUpdateManager?.update(AppUpdateType.FLEXIBLE, appUpdateInfo)
                            }

                            override fun onFail(e: Exception) {
                                // The failure is only logged; no update is started and no retry is
                                // made.
                                Log.d("InAppUpdateManager", "onFail() called with: e = [${e}]")
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (response.inappupdate == 1) {
                    try {
                        inAppUpdateManager = InAppUpdateManager(this@MainActivity)
                        inAppUpdateManager?.getAvailableVersionCode(object: InAppUpdateManager.onUpdateCheckListener {
                            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                                var currentVer = getVersionInfo(this@MainActivity)
                                Log.w("InAppUpdateManager", "IMMEDIATE current $currentVer code = [${appUpdateInfo.availableVersionCode()}], [${InAppUpdateManager.toStringUpdateAvailability(appUpdateInfo.updateAvailability())}], installStatus = [${InAppUpdateManager.toStringInstallStatus(appUpdateInfo.installStatus())}]")
                                // IMMEDIATE matches the value 1.
                                inAppUpdateManager?.update(AppUpdateType.IMMEDIATE, appUpdateInfo)
                            }

                            override fun onFail(e: Exception) {
                                Log.d("InAppUpdateManager", "onFail() called with: e = [${e}]")
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Same flow as the value 1 branch, so a failed or unreadable config still asks for an
            // immediate update. A request cancelled by onDestroy asks for nothing.
            override fun onFailure(call: ApiCall<InAppUpdate>, t: ApiCallException) {
                if (call.call.isCanceled) return
                // The manager is created here only when the request failed and was not cancelled.
                try {
                    inAppUpdateManager = InAppUpdateManager(this@MainActivity)
                    inAppUpdateManager?.getAvailableVersionCode(object: InAppUpdateManager.onUpdateCheckListener {
                        override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                            var currentVer = getVersionInfo(this@MainActivity)
                            Log.w("InAppUpdateManager", "IMMEDIATE current $currentVer updateCode = [${appUpdateInfo.availableVersionCode()}], [${InAppUpdateManager.toStringUpdateAvailability(appUpdateInfo.updateAvailability())}], installStatus = [${InAppUpdateManager.toStringInstallStatus(appUpdateInfo.installStatus())}]")
                            inAppUpdateManager?.update(AppUpdateType.IMMEDIATE, appUpdateInfo)
                        }

                        override fun onFail(e: Exception) {
                            Log.d("InAppUpdateManager", "onFail() called with: e = [${e}]")
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request and result codes reach the manager; the data Intent goes to super
        // alone.
        inAppUpdateManager?.onActivityResult(requestCode, resultCode)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        // Forwarded before super.onResume, and only once a manager exists.
        inAppUpdateManager?.onResume();
        super.onResume()
    }

    override fun onDestroy() {
        // Cancelling the pending config request pairs with the isCanceled check in onFailure,
        // which then skips starting an update check.
        configCall?.cancel()
        inAppUpdateManager?.onDestroy();
        super.onDestroy()
    }

    /**
     * Returns "Unknown" for a null context or a NameNotFoundException. Otherwise, versionName
     * "1.0" with versionCode 3 gives "ver: 1.0 [3]". The lookup uses the application context's own
     * package name.
     */
    fun getVersionInfo(context: Context?): String {
        if (context == null) return "Unknown"
        var ver = "Unknown"
        try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(context.applicationContext.packageName, 0)
            ver = "ver: ${packageInfo.versionName} [${packageInfo.versionCode}]"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("@@##", "getVersionInfo() called with: context = [$e]")
        }
        return ver
    }

    /**
     * Target type for the config response. inappupdate starts at -1, which matches neither branch
     * in onSuccess.
     */
    class InAppUpdate {
        var inappupdate = -1
    }

}
