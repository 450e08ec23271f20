// Stand-in for the Play Store's in-app update service (its client API): the state of an update that the store reports.
package com.google.android.play.core.install

class InstallState(private val installStatus: Int, private val installErrorCode: Int, private val packageName: String) {
    fun installStatus() = installStatus
    fun installErrorCode() = installErrorCode
    fun packageName() = packageName
}

interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
