package lt.zennenex.hhtview.tasks

import lt.zennenex.hhtview.Utils.AuthUtils
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Sends the request to the update service with Basic authentication and returns the answer's
 * output as text; an empty output gives an empty string. A failed call throws.
 */
internal fun callSoap(settings: UpgradeConfig, action: String, request: SoapObject): String {
    // SOAP 1.1 envelope carrying the request object as the body.
    val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
    envelope.setOutputSoapObject(request)
    envelope.dotNet = false
    val token = AuthUtils.generateBasicAuthToken(settings.user, settings.password)
    // A transport or SOAP failure throws from call(), so nothing below runs.
    HttpTransportSE(settings.url).call(action, envelope, listOf(HeaderProperty("Authorization", token)))

    // A missing response reads as an empty string, so callers never see null.
    val body = envelope.response?.toString() ?: ""
    // ksoap2 prints an empty element as "anyType{}"; any answer containing one, even beside other
    // values, counts as empty.
    return if (body.contains("anyType{}")) "" else body
}
