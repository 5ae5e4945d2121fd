/*
 * Downloads a newer APK from the update service in the background and starts the system installer
 * for it. onPreExecute shows the progress bar. doInBackground calls download, which sends the
 * subclass's createRequest through callSoap, and writes the decoded bytes to the installer path.
 * onPostExecute hides the bar and either starts the install or reports no update to the activity.
 * The activity is held weakly, so once it has been collected, no install or callback happens.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.util.Base64
import android.widget.TextView
import java.lang.ref.WeakReference
import lt.zennenex.hhtview.ACTIVITY_RESULT_UPGRADE
import lt.zennenex.hhtview.CHECK_UPDATE
import lt.zennenex.hhtview.FILE_PROVIDER
import lt.zennenex.hhtview.HHT_STATUS_CHECKING_UPDATE
import lt.zennenex.hhtview.HHT_STATUS_DOWNLOADING_UPDATE
import lt.zennenex.hhtview.HHT_STATUS_SAVING_UPDATE
import lt.zennenex.hhtview.LOCATION_OF_INSTALLER
import lt.zennenex.hhtview.LOCATION_OF_INSTALLER_APK
import lt.zennenex.hhtview.MSG_FAILED_TO_UPDATE
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.UPGRADE_SOAP_ACTION_NAME
import lt.zennenex.hhtview.Utils.FileManager
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.activities.SettingsActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.serialization.SoapObject

/**
 * Asks the update service with the subclass's request for a newer APK. The answer holds it in
 * base64, or nothing when there is none. A newer APK is saved and handed to the system installer;
 * otherwise the activity hears (false, CHECK_UPDATE).
 */
abstract class BaseUpdateAndroidTask(
    val context: WeakReference<Activity>,
    val settings: UpgradeConfig?,
    val testVersion: Boolean = false
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Both views are looked up in the constructor, so the task must be created while the activity
     * is alive and its layout holds progressBar and tv_progressBar. Otherwise this throws.
     */
    private var progressBar: ConstraintLayout = context.get()!!.findViewById(R.id.progressBar)
    private var progressBarText: TextView = context.get()!!.findViewById(R.id.tv_progressBar)

    /**
     * Builds the SOAP request. It is called on the background thread from download.
     */
    abstract fun createRequest(): SoapObject

    override fun onPreExecute() {
        super.onPreExecute()
        setStatus(HHT_STATUS_CHECKING_UPDATE)
    }

    /**
     * An empty answer covers both no update and a failed call, and both return false.
     */
    override fun doInBackground(vararg params: Void?): Boolean {
        val apk = download()
        if (apk.isEmpty())
            return false

        // Called on the worker thread. setStatus posts the change to the UI thread.
        setStatus(HHT_STATUS_SAVING_UPDATE)
        FileManager.ensureIsExist(LOCATION_OF_INSTALLER)
        // The base64 text is decoded into the APK bytes written at LOCATION_OF_INSTALLER_APK.
        FileManager.write(FileManager.getFile(LOCATION_OF_INSTALLER_APK), Base64.decode(apk, Base64.DEFAULT))
        return true
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        // The bar is hidden whether or not an update was found.
        setStatus("", true)
        val activity = context.get() ?: return
        if (result) {
            install(activity)
            return
        }

        // Any other activity type gets no callback.
        when (activity) {
            is MainActivity -> activity.getCheckResult(false, CHECK_UPDATE)
            is SettingsActivity -> activity.getUpdateResult(false, CHECK_UPDATE)
        }
    }

    /**
     * The base64 APK, or an empty string when there is none or the call failed.
     */
    private fun download(): String {
        setStatus(HHT_STATUS_DOWNLOADING_UPDATE)
        return try {
            // settings!! throws when no config was given. That exception is caught below like a
            // failed call and gives an empty result.
            callSoap(settings!!, UPGRADE_SOAP_ACTION_NAME, createRequest())
        } catch (e: Exception) {
            Logger.log(e.message)
            // The toast is posted to the UI thread, because this runs in doInBackground.
            context.get()?.runOnUiThread { EQApplication.showToastMessage(MSG_FAILED_TO_UPDATE) }
            ""
        }
    }

    private fun install(activity: Activity) {
        // The APK is shared through the FILE_PROVIDER authority, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
        val uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, FileManager.getFile(LOCATION_OF_INSTALLER_APK))
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // EXTRA_RETURN_RESULT makes the installer return a result, which MainActivity handles
        // under ACTIVITY_RESULT_UPGRADE.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activity.startActivityForResult(intent, ACTIVITY_RESULT_UPGRADE)
    }

    /**
     * Does nothing once the activity has been collected. Otherwise it updates the views captured
     * in the constructor on the UI thread.
     */
    private fun setStatus(status: String, statusFinished: Boolean = false) {
        context.get()?.runOnUiThread {
            progressBarText.text = status
            if (statusFinished) VisibilityUtils.hide(progressBar) else VisibilityUtils.show(progressBar)
        }
    }
}
