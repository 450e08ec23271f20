// Stand-in for the Play Store's in-app update service (its client API), and the store behind it, one per process.
// The store offers no update until a test's own call sets PlayStore.offeredVersionCode.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

object PlayStore {
    const val UPDATE_SCREEN = "playstore.stub.UPDATE_SCREEN"
    var offeredVersionCode: Int? = null
    var installStatus = InstallStatus.UNKNOWN
    var immediateInProgress = false
    val listeners = LinkedHashSet<InstallStateUpdatedListener>()
}

class AppUpdateInfo(
    private val availableVersionCode: Int,
    private val updateAvailability: Int,
    private val installStatus: Int
) {
    fun availableVersionCode() = availableVersionCode
    fun updateAvailability() = updateAvailability
    fun installStatus() = installStatus

    /** Both types for a newer version; an immediate update in progress may be resumed. */
    fun isUpdateTypeAllowed(type: Int) = updateAvailability == UpdateAvailability.UPDATE_AVAILABLE ||
        (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && type == AppUpdateType.IMMEDIATE)
}

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context) = AppUpdateManager(context.applicationContext)
}

class AppUpdateManager(private val context: Context) {
    /**
     * Computed at once from PlayStore, unlike Play, whose task completes only after the store
     * answers.
     */
    val appUpdateInfo: Task<AppUpdateInfo>
        get() {
            @Suppress("DEPRECATION")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            val offered = PlayStore.offeredVersionCode ?: 0
            val availability = when {
                PlayStore.immediateInProgress -> UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                offered > installed -> UpdateAvailability.UPDATE_AVAILABLE
                else -> UpdateAvailability.UPDATE_NOT_AVAILABLE
            }
            return Task(AppUpdateInfo(offered, availability, PlayStore.installStatus))
        }

    /** Opens the store's update screen for the result; a flexible update then downloads. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        if (!info.isUpdateTypeAllowed(type)) return false
        // Opens an activity with this file's own action. A flexible update then downloads
        // immediately without the user accepting, whereas in Play the store shows its update UI
        // and the download starts only after the user accepts.
        activity.startActivityForResult(Intent(PlayStore.UPDATE_SCREEN).putExtra("updateType", type), requestCode)
        if (type == AppUpdateType.IMMEDIATE) PlayStore.immediateInProgress = true
        else report(InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED)
        return true
    }

    fun completeUpdate(): Task<Void?> {
        if (PlayStore.installStatus != InstallStatus.DOWNLOADED) return Task(null, IllegalStateException("No update downloaded"))
        // Only reports INSTALLING and then INSTALLED to listeners; Play's completeUpdate restarts
        // the app to install the update.
        report(InstallStatus.INSTALLING, InstallStatus.INSTALLED)
        return Task(null)
    }

    fun registerListener(listener: InstallStateUpdatedListener) {
        PlayStore.listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        PlayStore.listeners.remove(listener)
    }

    private fun report(vararg statuses: Int) = statuses.forEach { status ->
        Task.onMain {
            PlayStore.installStatus = status
            PlayStore.listeners.toList().forEach { it.onStateUpdate(InstallState(status, 0, context.packageName)) }
        }
    }
}
