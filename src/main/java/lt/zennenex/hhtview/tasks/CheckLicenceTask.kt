/*
 * Runs the licence check as an AsyncTask. It sends the device's identifiers to the licence method
 * of the update service and accepts the answer only when PEM.verify confirms it against the
 * Android id. The progress bar shows while the task runs, and onPostExecute hides it and passes
 * the boolean to MainActivity.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import lt.zennenex.hhtview.CHECK_LICENSE
import lt.zennenex.hhtview.HHT_STATUS_CHECKING_OF_LICENCE
import lt.zennenex.hhtview.LICENCE_SOAP_ACTION_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_ANDROID_ID_PARAM_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_DEVICE_PARAM_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_MAC_ADDRESS_PARAM_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_METHOD_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_OUT_PARAM_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_SDK_VERSION_PARAM_NAME
import lt.zennenex.hhtview.LICENCE_SOAP_SERIAL_NO_PARAM_NAME
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.Utils.DeviceUtils
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.PEM
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.serialization.SoapObject

/**
 * Asks the update service for this device's licence. It holds only when the answer is the
 * signature of the device's Android id; no configured service, a failed call or an empty answer
 * is a refusal. The result goes to MainActivity under CHECK_LICENSE.
 */
class CheckLicenceTask(val context: WeakReference<Activity>, val settings: UpgradeConfig?) :
    AsyncTask<Void, Void, Boolean>() {

    /**
     * Looked up in the constructor, so the task must be created while the activity is alive and
     * its layout holds both views. Otherwise this throws.
     */
    private var progressBar: ConstraintLayout = context.get()!!.findViewById(R.id.progressBar)
    private var progressBarText: TextView = context.get()!!.findViewById(R.id.tv_progressBar)

    override fun onPreExecute() {
        super.onPreExecute()
        setStatus(HHT_STATUS_CHECKING_OF_LICENCE)
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        // Checked before any request is built, so a missing or empty config never reaches the
        // network.
        if (settings == null || settings.isEmpty())
            return false

        return try {
            // callSoap blocks on the worker thread, and its text answer is taken as the licence.
            val licence = callSoap(settings, LICENCE_SOAP_ACTION_NAME, createRequest(settings))
            // An empty answer is refused before verification. Otherwise the result is whatever
            // PEM.verify returns for this Android id.
            licence.isNotEmpty() && PEM.verify(DeviceUtils.androidId, licence)
        } catch (e: Exception) {
            // Any exception, whether from the call or from verification, is logged and becomes
            // false.
            Logger.log(e.message)
            false
        }
    }

    /**
     * After the bar is hidden, only a MainActivity gets the result. Any other activity, or one
     * already collected, gets nothing.
     */
    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        setStatus("", true)
        (context.get() as? MainActivity)?.getCheckResult(result, CHECK_LICENSE)
    }

    private fun createRequest(settings: UpgradeConfig): SoapObject {
        // The request is named under the configured namespace, so the same config must point at
        // the service that offers the licence method.
        val request = SoapObject(settings.namespace, LICENCE_SOAP_METHOD_NAME)
        request.addProperty(LICENCE_SOAP_ANDROID_ID_PARAM_NAME, DeviceUtils.androidId)
        request.addProperty(LICENCE_SOAP_DEVICE_PARAM_NAME, Build.MODEL)
        request.addProperty(LICENCE_SOAP_MAC_ADDRESS_PARAM_NAME, DeviceUtils.macAddress)
        request.addProperty(LICENCE_SOAP_SERIAL_NO_PARAM_NAME, DeviceUtils.serialNo)
        // The SDK level is sent as an Int.
        request.addProperty(LICENCE_SOAP_SDK_VERSION_PARAM_NAME, Build.VERSION.SDK_INT)
        // The output parameter is sent as an empty string.
        request.addProperty(LICENCE_SOAP_OUT_PARAM_NAME, "")
        return request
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
