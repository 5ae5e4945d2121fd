// Stand-in for ksoap2's HeaderProperty: one HTTP header sent with a SOAP call.
package org.ksoap2

class HeaderProperty(val key: String, val value: String)
