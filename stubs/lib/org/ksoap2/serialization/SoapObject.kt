// Stand-in for ksoap2's SoapObject: a named element in a namespace holding named properties, in order.
package org.ksoap2.serialization

class SoapObject(val namespace: String, val name: String) {
    internal val properties = mutableListOf<Pair<String, Any?>>()

    fun addProperty(name: String, value: Any?): SoapObject {
        properties.add(name to value)
        return this
    }

    override fun toString(): String =
        properties.joinToString("", "$name{", "}") { "${it.first}=${it.second}; " }
}
