package world1.test.com.myhelloworldtest

import android.app.Activity
import android.content.IntentSender
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 *  In-App Updates
 * */
class InAppUpdateManager(private val activity: Activity) {

    companion object {
        /**
         * Guards the debug logs; the exception log in doUpdate() is written whatever this is set
         * to.
         */
        private const val DEBUG = true
        const val TAG = "InAppUpdateManager"
        private const val REQUEST_CODE = 1101

        /**
         * Codes not listed map to "UNKNOWN"; used only to make log lines readable.
         */
        fun toStringInstallStatus(value: Int): String {
            return when (value) {
                InstallStatus.DOWNLOADED -> "DOWNLOADED"
                InstallStatus.CANCELED -> "CANCELED"
                InstallStatus.FAILED -> "FAILED"
                InstallStatus.INSTALLED -> "INSTALLED"
                InstallStatus.INSTALLING -> "INSTALLING"
                InstallStatus.DOWNLOADING -> "DOWNLOADING"
                InstallStatus.PENDING -> "PENDING"
                else -> "UNKNOWN"
            }
        }

        fun toStringUpdateAvailability(value: Int): String {
            return when (value) {
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS"
                UpdateAvailability.UPDATE_AVAILABLE -> "UPDATE_AVAILABLE"
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> "UPDATE_NOT_AVAILABLE"
                else -> "UNKNOWN"
            }
        }
    }

    // Creates instance of the manager.
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Overwritten by every update() call; onResume() branches on the last value,
     * FLEXIBLE if update() was never called.
     */
    private var mode : Int = AppUpdateType.FLEXIBLE // 또는 AppUpdateType.IMMEDIATE

    // Create a listener to track request state updates.
    // 업데이트 패키지가 다운로드 되었는지 검사
    private val listener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            if(DEBUG)Log.d(TAG, "onStateUpdate: ${state.packageName()} ${state.installStatus()} ${state.installErrorCode()}")
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                if(DEBUG)Log.d(TAG, "An update has been downloaded")
            }
        }
    }

    /**
     * 업데이트 처리
     * */
    fun update(mode: Int, appUpdateInfo: AppUpdateInfo) { // 임시로 mode 를 넘겨받음
        if(DEBUG)Log.d(TAG, "#update")
        // Must be stored before registerListener(), which reads this field, not the parameter.
        this.mode = mode

        // Runs before the availability check, so in FLEXIBLE mode the listener is registered even
        // when no update starts, and again on each call.
        registerListener()

        // Starts an app update.
        if(updateAvailable(mode, appUpdateInfo)) {
            doUpdate(mode, appUpdateInfo)
        }
    }

    /**
     * 업데이트 가능 여부 확인
     * */
    private fun updateAvailable(mode: Int, appUpdateInfo: AppUpdateInfo): Boolean {
        // Starts true so both the allowed-update branch and the in-progress branch return true;
        // only the final else clears it.
        var hasUpdate: Boolean = true

        // Checks that the platform will allow the specified type of update.

        if(DEBUG)Log.d(TAG,
            "#updateAvailable updateAvailability: ${toStringUpdateAvailability(appUpdateInfo.updateAvailability())} installStatus: ${toStringInstallStatus(
                appUpdateInfo.installStatus()
            )}"
        )

        if(DEBUG)Log.d(TAG, "#updateAvailable isUpdateTypeAllowed FLEXIBLE: ${appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)} IMMEDIATE: ${appUpdateInfo.isUpdateTypeAllowed(
            AppUpdateType.IMMEDIATE)}")

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            && appUpdateInfo.isUpdateTypeAllowed(mode)
        ) {
            if(DEBUG)Log.d(TAG, "checkUpdate Update available")
        }
        else if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
            // If an in-app update is already running, resume the update.
        }
        else {
            hasUpdate = false
            if(DEBUG)Log.d(TAG, "checkUpdate No Update available")
        }
        return hasUpdate
    }

    /**
     * 업데이트 실행
     * */
    private fun doUpdate(mode: Int, appUpdateInfo: AppUpdateInfo) {
        try{
            if(DEBUG)Log.d(TAG, "#doUpdate")
            // The flow's result comes back to the activity with REQUEST_CODE, which
            // onActivityResult() matches.
            appUpdateManager.startUpdateFlowForResult(
                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                appUpdateInfo,
                mode,
                activity,
                // Include a request code to later monitor this update request.
                REQUEST_CODE
            )
        }
        catch (e : IntentSender.SendIntentException) {
            // A send failure is only logged; the update is not retried here.
            e.printStackTrace()
            Log.d(TAG, " $e ${e.message}")
        }
    }

    /**
     * FLEXIBLE 모드로 업데이트 후 복귀했을 때, 직접 체크해서 처리
     * 주의! IMMEDIATE 처럼 자동화 된 처리를 위할 경우는 불필요
     * */
    private fun resumeFlexible() {
        try{
            if(DEBUG)Log.d(TAG, "#resumeFlexible")
            appUpdateManager.appUpdateInfo.addOnSuccessListener {
                if(DEBUG)Log.d(TAG,
                    "continueUpdateForFlexible updateAvailability: ${toStringUpdateAvailability(it.updateAvailability())} installStatus: ${toStringInstallStatus(
                        it.installStatus()
                    )}"
                )

                // If the update is downloaded but not installed,
                // notify the user to complete the update.
                if (it.installStatus() == InstallStatus.DOWNLOADED) {
                    if(DEBUG)Log.d(TAG, "An update has been downloaded")
                    popupSnackbarForCompleteUpdate()
                }
            }.addOnFailureListener{
                if(DEBUG)Log.d(TAG, "continueUpdateForFlexible onFailure: $it ${it.message}")
            }.addOnCompleteListener{
                if(DEBUG)Log.d(TAG, "continueUpdateForFlexible onComplete: $it")
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * IMMEDIATE 모드로 업데이트 후 복귀했을 때, 직접 체크해서 처리
     * */
    private fun resumeImmediate() {
        try{
            if(DEBUG)Log.d(TAG, "#resumeImmediate")

            appUpdateManager.appUpdateInfo.addOnSuccessListener {
                if(DEBUG)Log.d(TAG,
                    "continueUpdateForImmediate updateAvailability: ${toStringUpdateAvailability(it.updateAvailability())} installStatus: ${toStringInstallStatus(
                        it.installStatus()
                    )}"
                )

                // If an in-app update is already running, resume the update.
                update(mode, it)
            }.addOnFailureListener{
                if(DEBUG)Log.d(TAG, "continueUpdateForImmediate onFailure: $it ${it.message}")
            }.addOnCompleteListener{
                if(DEBUG)Log.d(TAG, "continueUpdateForImmediate onComplete: $it")
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * 업데이트가 완료되었을 때 팝업으로 알려주고 설치를 요청하는 코드
     * */
    private fun popupSnackbarForCompleteUpdate() {
        // If the content view is missing, no snackbar is shown and the download stays pending
        // until the next onResume() check.
        val snackbar = activity.window.decorView.findViewById<View>(android.R.id.content)?.let {
            // LENGTH_INDEFINITE keeps the prompt visible until the user acts on it or it is
            // dismissed.
            Snackbar.make(
                it, "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE
            )
        }
        snackbar?.setAction("RESTART",
            object : View.OnClickListener{
                override fun onClick(v: View?) {

                    // completeUpdate() installs the downloaded update and restarts the app; the
                    // task is logged right after the call, so it is usually not complete yet.
                    val task = appUpdateManager.completeUpdate()
                    if(DEBUG)Log.d(TAG, "popupSnackbarForCompleteUpdate isSuccessful: ${task.isSuccessful} isComplete: ${task.isComplete}")
                }
            }
        )
        snackbar?.show()
    }

    /**
     * 이벤트 등록
     * : FLEXIBLE 모드에서는 다운로드 상황을 실시간으로 체크해야 하기 때문에 이벤트를 등록한다.
     * */
    private fun registerListener() {
        // Only FLEXIBLE needs live download state, because the user keeps using the app during the
        // download.
        if(mode == AppUpdateType.FLEXIBLE) {
            // Before you perform the update check, register a listener.
            appUpdateManager.registerListener(listener)
        }
    }

    /**
     * 이벤트 해제
     * : FLEXIBLE 모드에서 등록된 이벤트를 해제한다.
     * */
    private fun unregisterListener() {
        // When status updates are no longer needed, unregister the listener, also when a later
        // update() has switched the mode to IMMEDIATE
        appUpdateManager.unregisterListener(listener)
        if(DEBUG)Log.d(TAG, "Unregistered the install state listener")
    }

    /**
     * Resumes an in-app update.
     * : 업데이트 이후 넘어왔을 때 재개 처리
     * */
    fun onResume() {
        // Call from the host activity's onResume so an update started earlier is checked again
        // after returning from the background.
        if(DEBUG)Log.d(TAG, "##### onResume")
        // 백그라운드로 갔다가 왔을 때 재개해주는 기능을 제공한다.
        // resume 부분은 메인 액티비티에서 복귀 시, 완료 여부를 체크한다.
        if(mode == AppUpdateType.FLEXIBLE){
            // 백그라운드로 갔다왔을 때 요청값이 남아있는지 체크한다.
            resumeFlexible()
        }
        else{
            // mode: AppUpdateType.IMMEDIATE
            // 백그라운드로 갔다왔을 때 요청값이 남아있는지 체크한다.
            resumeImmediate()
        }
    }

    /**
     * Checks the result of the update request.
     * (유저가 업데이트를 사양할 수 있음)
     * */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if(DEBUG)Log.d(TAG, "##### onActivityResult requestCode: $requestCode $resultCode")
        // Only RESULT_CANCELED is handled; any other result code for this request does nothing.
        if (requestCode == REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    // If the update is cancelled by the user,
                    // you can request to start the update again.
                    // 진행이 중단될 경우 유저에게 재 시도할 수 있는 알림을 위한 코드를 적절하게 배치
                    Toast.makeText(activity, "업데이트가 취소 되었습니다.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Unregisters the listener that registerListener() adds in FLEXIBLE mode, whatever the mode is
     * now.
     */
    fun onDestroy() {
        if(DEBUG)Log.d(TAG, "##### onDestroy")
        // 메모리 릭을 방지하기 위해 종료 시 적절하게 UnregisterListener해 줍니다.
        unregisterListener()
    }

    /**
     * Callback for getAvailableVersionCode(); onSuccess receives the update info and onFail
     * receives the exception from the failed task.
     */
    interface onUpdateCheckListener {
        fun onSuccess(appUpdateInfo: AppUpdateInfo)
        fun onFail(e: Exception)
    }

    /**
     * 구글 플레이스토어의 최신 버전정보를 얻어온다.
     */
    fun getAvailableVersionCode(onVersionCheckListener: onUpdateCheckListener?) {
        try {
            // With a null listener the update info is still requested, but the result is dropped.
            appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                if(DEBUG)Log.d(TAG, "addOnSuccessListener--")
                onVersionCheckListener?.onSuccess(appUpdateInfo)
            }.addOnFailureListener {
                if(DEBUG)Log.d(TAG, "addOnFailureListener--")
                onVersionCheckListener?.onFail(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
