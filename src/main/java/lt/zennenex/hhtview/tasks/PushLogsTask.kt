/*
 * Uploads recent log files to a SOAP service and deletes each file once all of its sent chunks
 * succeed. onPreExecute shows the progress overlay. doInBackground runs processUpload, which
 * filters the log folder and splits each file into chunks, sending one SOAP call per chunk. Each
 * call goes through getEnvelope and then getResponseBody. The first failed call stops the run and
 * returns false. onPostExecute hides the overlay and reports the result to MainActivity.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.widget.TextView
import lt.zennenex.hhtview.HHT_STATUS_UPLOADING_LOGS
import lt.zennenex.hhtview.LOGS_SOAP_ACTION_NAME
import lt.zennenex.hhtview.LOGS_SOAP_ANDROID_ID_PARAM_NAME
import lt.zennenex.hhtview.LOGS_SOAP_DEVICE_PARAM_NAME
import lt.zennenex.hhtview.LOGS_SOAP_LOG_PARAM_NAME
import lt.zennenex.hhtview.LOGS_SOAP_MAC_ADDRESS_PARAM_NAME
import lt.zennenex.hhtview.LOGS_SOAP_METHOD_NAME
import lt.zennenex.hhtview.LOGS_SOAP_SERIAL_NO_PARAM_NAME
import lt.zennenex.hhtview.MSG_FAILED_TO_UPLOAD_LOG
import lt.zennenex.hhtview.PATH_OF_LOGS
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.UPLOAD_LOGS
import lt.zennenex.hhtview.Utils.AuthUtils
import lt.zennenex.hhtview.Utils.DeviceUtils
import lt.zennenex.hhtview.Utils.FileManager

import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import java.io.File
import java.io.FileFilter
import java.lang.ref.WeakReference
import java.util.Date

class PushLogsTask(
        val context: WeakReference<Activity>,
        val settings: UpgradeConfig?) : AsyncTask<Void, Void, Boolean>() {

    private var validationDate: Date? = null

    /**
     * Views are looked up at construction, so the Activity must still be alive when the task is
     * created; otherwise !! throws.
     */
    private var progressBar: ConstraintLayout = context.get()!!.findViewById(R.id.progressBar)
    private var progressBarText: TextView = context.get()!!.findViewById(R.id.tv_progressBar)

    override fun doInBackground(vararg params: Void?): Boolean {
        return processUpload()
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        setStatus("", true)
        val activity = context.get()
        when(activity)
        {
            is MainActivity -> { activity.getCheckResult(result, UPLOAD_LOGS)}
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        setStatus(HHT_STATUS_UPLOADING_LOGS)
    }

    private fun processUpload(): Boolean {
        val settings = SettingsManager.getSettings()
        // Counts disabled logging as success, so the caller sees no error and no files are
        // touched.
        if(!settings.device!!.logging!!) return true
        val files = FileManager.getFiles(PATH_OF_LOGS, FileFilter { x -> isLogFile(x) })
        if (files.count()>0) {

            for (file in files)
            {
                val content = file.readText()
                // Chunks are 4000 characters, and only the last 200 are sent. For example, a
                // 900,000-character file yields 225 chunks, and the first 25 are skipped.
                val chunks = content.chunked(4000)
                for (chunk in chunks.takeLast(200))
                {
                    // Returning here leaves this file and any later ones on disk, so the next run
                    // sends this file again from the start.
                    if(!getResponseBody(getEnvelope(chunk))) {
                        return false
                    }
                }

                // Reached only after every selected chunk of this file was accepted.
                file.delete()
            }
        }
        return true
    }

    private fun isLogFile(current: File) : Boolean
    {
        // Integer division truncates, so a file 71 hours 59 minutes old counts as 71 hours and
        // passes, while one 72 hours old does not.
        val diff = Date().time - current.lastModified()
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val name = current.name
        // The extension match ignores case, so ".LOG" is also accepted.
        return name.endsWith(".log", true) && hours < 72
    }

    private fun setStatus(status: String, statusFinished: Boolean = false) {
        // The progress views may only be touched on the UI thread.
        context.get()!!.runOnUiThread {
            progressBarText.text = status

            if(statusFinished)
                VisibilityUtils.hide(progressBar)
            else
                VisibilityUtils.show(progressBar)
        }
    }

    /**
     * Any exception, whether from the network, the transport or a null setting, becomes a toast
     * and a null result. getResponseBody treats null as failure.
     */
    private fun getEnvelope(content: String): SoapSerializationEnvelope? {
        var result: SoapSerializationEnvelope?

        try {
            val envelope = createEnvelope(content)

            val url = settings!!.url
            val transport = HttpTransportSE(url)

            val headers = getHeaders()
            transport.call(LOGS_SOAP_ACTION_NAME, envelope, headers)

            result = envelope
        } catch (ex: Exception) {
            context.get()!!.runOnUiThread { EQApplication.showToastMessage(MSG_FAILED_TO_UPLOAD_LOG) }
            result = null
        }
        return result
    }

    private fun getResponseBody(envelope:SoapSerializationEnvelope?) : Boolean
    {
        try {
            // A call succeeds only when the response body is a SoapPrimitive. A null envelope
            // makes the check false.
            return envelope?.bodyIn is SoapPrimitive
        } catch (ex: Exception) { return false }
    }

    private fun getHeaders(): List<HeaderProperty> {
        val headers = arrayListOf<HeaderProperty>()
        // Adds a Basic authorization header built from the configured user and password.
        val token = AuthUtils.generateBasicAuthToken(settings!!.user, settings.password)

        headers.add(HeaderProperty("Authorization", token))

        return headers
    }

    private fun createEnvelope(content: String): SoapSerializationEnvelope {
        val request = createRequest(content)
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        envelope.setOutputSoapObject(request)
        envelope.dotNet = false

        return envelope
    }

    /**
     * Each request carries the device identifiers, the model and one chunk of log text.
     */
    private fun createRequest(content: String): SoapObject {
        val request = SoapObject(settings!!.namespace, LOGS_SOAP_METHOD_NAME)
        request.addProperty(LOGS_SOAP_ANDROID_ID_PARAM_NAME, DeviceUtils.androidId)
        request.addProperty(LOGS_SOAP_DEVICE_PARAM_NAME, Build.MODEL)
        request.addProperty(LOGS_SOAP_LOG_PARAM_NAME, content)
        request.addProperty(LOGS_SOAP_MAC_ADDRESS_PARAM_NAME, DeviceUtils.macAddress)
        request.addProperty(LOGS_SOAP_SERIAL_NO_PARAM_NAME, DeviceUtils.serialNo)

        return request
    }
}
