// Stand-in for ksoap2's SoapPrimitive: an element of the answer that holds only text.
package org.ksoap2.serialization

class SoapPrimitive(val namespace: String, val name: String, val value: String) {
    override fun toString(): String = value
}
