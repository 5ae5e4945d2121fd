/*
 * Supplies BaseUpdateAndroidTask with the SOAP request for the upgrade method, passing on whether
 * the testing build is wanted.
 */
package lt.zennenex.hhtview.tasks

import android.app.Activity
import lt.zennenex.hhtview.UPGRADE_SOAP_METHOD_NAME
import lt.zennenex.hhtview.UPGRADE_SOAP_OUT_PARAM_NAME
import lt.zennenex.hhtview.UPGRADE_SOAP_VERSION_PARAM_NAME
import lt.zennenex.hhtview.UPGRADE_SOAP_VERSION_TESTING
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.serialization.SoapObject
import java.lang.ref.WeakReference

class UpdateAndroidTask(context: WeakReference<Activity>, settings: UpgradeConfig?, testVersion: Boolean = false)
    : BaseUpdateAndroidTask(context, settings, testVersion) {

    override fun createRequest(): SoapObject {
        val request = SoapObject(settings!!.namespace, UPGRADE_SOAP_METHOD_NAME)
        request.addProperty(UPGRADE_SOAP_OUT_PARAM_NAME, "")
        // The version is always sent as the fixed text "1.7.3", whatever build is installed.
        request.addProperty(UPGRADE_SOAP_VERSION_PARAM_NAME, "1.7.3")
        // The service receives the testing flag as the number 1 or 0, not as a boolean.
        request.addProperty(UPGRADE_SOAP_VERSION_TESTING, (if (testVersion) 1 else 0 ))
        return request
    }
}
