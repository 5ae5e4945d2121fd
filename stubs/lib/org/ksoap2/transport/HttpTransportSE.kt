// Stand-in for ksoap2's HttpTransportSE: posts the envelope to the url and reads the answer into it.
package org.ksoap2.transport

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.ksoap2.HeaderProperty
import org.ksoap2.serialization.SoapSerializationEnvelope

class HttpTransportSE(private val url: String) {
    /**
     * ksoap2's call returns the answer's HTTP headers, but this one returns nothing.
     */
    fun call(soapAction: String, envelope: SoapSerializationEnvelope, headers: List<HeaderProperty>?) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8")
            connection.setRequestProperty("SOAPAction", "\"$soapAction\"")
            headers?.forEach { connection.setRequestProperty(it.key, it.value) }
            connection.outputStream.use { it.write(envelope.toXml()) }

            // A SOAP fault comes back with status 500 and is read like any other answer.
            val stream = when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream
                HttpURLConnection.HTTP_INTERNAL_ERROR -> connection.errorStream
                else -> throw IOException("HTTP request failed, HTTP status: ${connection.responseCode}")
            }
            stream.use { envelope.parse(it) }
        } finally {
            connection.disconnect()
        }
    }
}
