package lt.zennenex.hhtview.tasks

import android.app.Activity
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.serialization.SoapObject
import java.lang.ref.WeakReference

/**
 * Asks the service for the latest APK; testVersion chooses the testing channel.
 */
class UpdateAndroidTask(context: WeakReference<Activity>, settings: UpgradeConfig?, testVersion: Boolean = false)
    : BaseUpdateAndroidTask(context, settings, testVersion) {

    override fun createRequest(): SoapObject {
        val request = SoapObject(settings!!.namespace, "GETANDROIDVERSIONInput")
        request.addProperty("OAPK-XMLTYPE-OUT", "")
        request.addProperty("IVERSION-VARCHAR2-IN", "1.7.3")
        // The testing flag goes as a number: 1 for the test build, 0 for the regular one.
        request.addProperty("ITESTING-NUMBER-IN", (if (testVersion) 1 else 0 ))
        return request
    }
}
