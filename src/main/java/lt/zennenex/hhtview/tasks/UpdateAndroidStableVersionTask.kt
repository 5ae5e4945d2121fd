/*
 * Supplies BaseUpdateAndroidTask with the SOAP request for the stable-version method by overriding
 * createRequest.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import lt.zennenex.hhtview.UPGRADE_SOAP_METHOD_NAME_FOR_STABLE
import lt.zennenex.hhtview.UPGRADE_SOAP_OUT_PARAM_NAME
import lt.zennenex.hhtview.UPGRADE_SOAP_VERSION_PARAM_NAME
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.serialization.SoapObject
import java.lang.ref.WeakReference

class UpdateAndroidStableVersionTask(context: WeakReference<Activity>, settings: UpgradeConfig?)
    : BaseUpdateAndroidTask(context, settings) {

    override fun createRequest(): SoapObject {
        val request = SoapObject(settings!!.namespace, UPGRADE_SOAP_METHOD_NAME_FOR_STABLE)
        // The out parameter is sent as an empty string, and the version is sent as the fixed text
        // "1.7.3".
        request.addProperty(UPGRADE_SOAP_OUT_PARAM_NAME, "")
        request.addProperty(UPGRADE_SOAP_VERSION_PARAM_NAME, "1.7.3")
        return request
    }
}
