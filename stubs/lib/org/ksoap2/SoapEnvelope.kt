// Stand-in for ksoap2's SoapEnvelope: the body that a SOAP 1.1 call sends and the one it gets back.
package org.ksoap2

open class SoapEnvelope(val version: Int) {
    companion object {
        const val VER11 = 110
        const val ENV = "http://schemas.xmlsoap.org/soap/envelope/"
    }

    var bodyOut: Any? = null
    var bodyIn: Any? = null
}
