/*
 * Fetches the device configuration from a SOAP service on a background thread, stores the server's
 * update date in preferences and writes the new configuration to the settings file. onPreExecute
 * shows the progress overlay. doInBackground then builds a request from device identifiers and the
 * stored last-update date, calls the service with a basic-auth header and cuts the date and config
 * out of the reply at fixed offsets. onPostExecute hides the overlay and passes the result to the
 * activity that started the task. The progress views are looked up from the activity when the task
 * is constructed, so that activity must already show them.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import lt.zennenex.hhtview.CHECK_CONFIG
import lt.zennenex.hhtview.CONFIG_SOAP_ACTION_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_ANDROID_ID_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_DATE_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_DEVICE_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_LAST_UPDATE_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_MAC_ADDRESS_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_MASK_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_METHOD_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_OUT_PARAM_NAME
import lt.zennenex.hhtview.CONFIG_SOAP_SERIAL_NO_PARAM_NAME
import lt.zennenex.hhtview.HHT_STATUS_DOWNLOADING_CFG
import lt.zennenex.hhtview.HHT_STATUS_SAVING_CFG
import lt.zennenex.hhtview.HHT_STATUS_UPDATING_CFG
import lt.zennenex.hhtview.LOCATION_OF_SETTINGS
import lt.zennenex.hhtview.MSG_FAILED_TO_UPDATE
import lt.zennenex.hhtview.PREFERENCE_LAST_DATE
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.ROOT_LOCATION
import lt.zennenex.hhtview.Utils.AuthUtils
import lt.zennenex.hhtview.Utils.DeviceUtils
import lt.zennenex.hhtview.Utils.FileManager
import lt.zennenex.hhtview.Utils.PreferenceUtils
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.activities.SettingsActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.HeaderProperty
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Downloads the device configuration over SOAP, records the server's update date and writes the
 * config to HHTview/config.json; the result is reported to MainActivity or SettingsActivity under
 * CHECK_CONFIG.
 */
class UpdateConfigurationTask(val context: WeakReference<Activity>, var settings: UpgradeConfig?) : AsyncTask<Void, Void, Boolean>() {
    /**
     * Both views are found at construction time; a cleared activity reference or a missing view
     * fails here, before the task runs.
     */
    private var progressBar : ConstraintLayout = context.get()!!.findViewById(R.id.progressBar)
    private var progressBarText : TextView = context.get()!!.findViewById(R.id.tv_progressBar)

    /**
     * Returns false when there is no usable reply or it cannot be parsed. Returns true once the
     * date is stored, even when saveConfig skips the write because the config is unchanged.
     */
    override fun doInBackground(vararg params: Void?): Boolean {
        val responseBody = this.getResponseBody(this.getEnvelope())

        // getResponseBody returns "" for a failed call, a null envelope or an "anyType{}" reply,
        // so all of these end here.
        if (responseBody.isEmpty())
            return false

        // A body that holds no date and config, such as an error text, is a failed update.
        val date: Date
        val config: String
        try {
            // A reply shorter than the offsets makes substring throw, and a malformed date makes
            // parse throw; both are caught below.
            date = extractDate(responseBody)
            config = extractConfig(responseBody)
        } catch (e: Exception) {
            return false
        }

        // The date is stored before the file is written, so the next request reports this date
        // even if writing fails.
        PreferenceUtils.setDate(PREFERENCE_LAST_DATE, date)
        saveConfig(config)
        return true
    }

    /**
     * Called from both the UI thread and the background thread, so view changes are always posted
     * with runOnUiThread.
     */
    private fun setStatus(status: String, statusFinished: Boolean = false) {
        context.get()!!.runOnUiThread {
            progressBarText.text = status
            if (statusFinished) {
                VisibilityUtils
                    .hide(progressBar)
            } else {
                VisibilityUtils
                    .show(progressBar)
            }
        }
    }

    // The response carries the date at [1, 20) and the config from index 23 up to the last character
    private fun extractConfig(result: String): String {
        // For a 100-character reply this keeps indices 23 to 98, dropping the final character.
        return result.substring(23, result.length - 1)
    }

    private fun extractDate(result: String): Date {
        // Indices 1 to 19 give 19 characters, the exact length of the pattern below.
        val dateTime: String = result.substring(1, 20)
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        return dateFormatter.parse(dateTime)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        setStatus(HHT_STATUS_UPDATING_CFG)
    }

    /**
     * Runs on the UI thread. Any activity other than these two gets no callback.
     */
    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        setStatus("", true)
        if (this.context.get() is MainActivity) {
            (this.context.get() as MainActivity).getCheckResult(result, CHECK_CONFIG)
        }

        if (this.context.get() is SettingsActivity) {
            (this.context.get() as SettingsActivity).getUpdateResult(result, CHECK_CONFIG)
        }
    }

    /**
     * Returns null when anything in the call throws and shows the failure toast on the UI thread.
     */
    private fun getEnvelope(): SoapSerializationEnvelope? {
        var envelope:SoapSerializationEnvelope? = null
        setStatus(HHT_STATUS_DOWNLOADING_CFG)

        try{
            val newEnvelope = createEnvelope()
            // A null settings, or a null context inside createRequest, throws inside this try and
            // is reported like a network failure.
            HttpTransportSE(this.settings!!.url).call(CONFIG_SOAP_ACTION_NAME, newEnvelope, getHeaders())
            envelope = newEnvelope
        }
        catch (e: Exception)
        {
            context.get()!!.runOnUiThread {
                EQApplication.showToastMessage(MSG_FAILED_TO_UPDATE)
            }
        }

        return envelope
    }

    /**
     * Returns false without writing when the config is empty or identical to the current file
     * content.
     */
    private fun saveConfig(newConfig: String): Boolean {
        setStatus(HHT_STATUS_SAVING_CFG)
        if (newConfig.isEmpty())
            return false
        // The root folder is created before the existing file is read and written.
        FileManager.ensureIsExist(ROOT_LOCATION)
        if (newConfig == FileManager.getContent(LOCATION_OF_SETTINGS))
            return false
        FileManager.write(FileManager.getFile(LOCATION_OF_SETTINGS),newConfig)
        return true
    }

    private fun getResponseBody(envelope: SoapSerializationEnvelope?): String {
        return try {
            // A null envelope or null response makes the non-null assertion throw, which the catch
            // turns into "".
            val body : String = envelope?.response!!.toString()
            if (body.contains("anyType{}"))
                ""
            else
                body
        } catch (e: Exception) {
            ""
        }
    }

    private fun getHeaders(): List<HeaderProperty> {
        // The header is built fresh for each call from the current settings credentials.
        return mutableListOf(
            HeaderProperty(
                "Authorization",
                AuthUtils.generateBasicAuthToken(this.settings!!.user, this.settings!!.password)
            )
        )
    }

    private fun createEnvelope(): SoapSerializationEnvelope {
        val request = createRequest()
        // Builds a SOAP 1.1 envelope with the .NET encoding style turned off.
        val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
        envelope.setOutputSoapObject(request)
        envelope.dotNet = false
        return envelope
    }

    private fun createRequest(): SoapObject {
        val request = SoapObject(this.settings!!.namespace, CONFIG_SOAP_METHOD_NAME)
        request.addProperty(CONFIG_SOAP_DEVICE_PARAM_NAME, Build.MODEL)
        request.addProperty(CONFIG_SOAP_MAC_ADDRESS_PARAM_NAME, DeviceUtils.macAddress)
        request.addProperty(CONFIG_SOAP_SERIAL_NO_PARAM_NAME, DeviceUtils.serialNo)
        request.addProperty(CONFIG_SOAP_ANDROID_ID_PARAM_NAME, DeviceUtils.androidId)
        // The stored last-update date lets the service compare against the device's current
        // config.
        request.addProperty(CONFIG_SOAP_LAST_UPDATE_PARAM_NAME, PreferenceUtils.getString(PREFERENCE_LAST_DATE))
        request.addProperty(CONFIG_SOAP_MASK_PARAM_NAME, DeviceUtils.getSubnetMask(this.context.get()!!))
        // The last two parameters are always sent as empty strings.
        request.addProperty(CONFIG_SOAP_OUT_PARAM_NAME, "")
        request.addProperty(CONFIG_SOAP_DATE_PARAM_NAME, "")
        return request
    }
}
