// Stand-in for ksoap2's SoapSerializationEnvelope: writes the request object as a SOAP 1.1 envelope
// and reads the answer. An answer element without child elements is a SoapPrimitive; otherwise a
// SoapObject whose child elements are SoapPrimitives, nested SoapObjects, or an empty "anyType".
package org.ksoap2.serialization

import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.ksoap2.SoapEnvelope
import org.w3c.dom.Element

class SoapSerializationEnvelope(version: Int) : SoapEnvelope(version) {
    companion object {
        const val VER11 = SoapEnvelope.VER11
    }

    /** Properties are written in the request's namespace when true, unqualified when false. */
    var dotNet = false

    /** The answer's only output, or the list of all its outputs. */
    val response: Any?
        get() = (bodyIn as? SoapObject)?.properties?.map { it.second }?.let { if (it.size == 1) it[0] else it } ?: bodyIn

    fun setOutputSoapObject(request: SoapObject) {
        bodyOut = request
    }

    internal fun toXml(): ByteArray {
        val request = bodyOut as SoapObject
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<v:Envelope xmlns:v=\"$ENV\"><v:Header/><v:Body>")
            .append("<n0:${request.name} xmlns:n0=\"${escape(request.namespace)}\">")
        val prefix = if (dotNet) "n0:" else ""
        for ((name, value) in request.properties) {
            xml.append("<$prefix$name>").append(escape(value?.toString() ?: "")).append("</$prefix$name>")
        }
        xml.append("</n0:${request.name}></v:Body></v:Envelope>")
        return xml.toString().toByteArray(Charsets.UTF_8)
    }

    internal fun parse(stream: InputStream) {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        val envelope = factory.newDocumentBuilder().parse(stream).documentElement
        val body = children(envelope).firstOrNull { it.localName == "Body" }
            ?: throw IOException("SOAP answer without a body")
        val answer = children(body).firstOrNull() ?: throw IOException("SOAP answer with an empty body")
        // ksoap2 keeps a fault in bodyIn as a SoapFault and getResponse throws it, while here
        // parse throws IOException.
        if (answer.localName == "Fault") {
            throw IOException(children(answer).firstOrNull { it.localName == "faultstring" }?.textContent ?: "SOAP fault")
        }
        bodyIn = if (children(answer).isEmpty()) primitive(answer) else read(answer)
    }

    private fun read(element: Element): Any {
        val elements = children(element)
        if (elements.isEmpty()) {
            return if (element.textContent.isEmpty()) SoapObject("", "anyType") else primitive(element)
        }
        val result = SoapObject(element.namespaceURI ?: "", element.localName)
        elements.forEach { result.addProperty(it.localName, read(it)) }
        return result
    }

    private fun primitive(element: Element) =
        SoapPrimitive(element.namespaceURI ?: "", element.localName, element.textContent)

    private fun children(element: Element): List<Element> =
        (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
