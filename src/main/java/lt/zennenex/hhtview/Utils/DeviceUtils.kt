/*
 * Reads device identity and network facts: the wlan0 MAC address, a serial number chosen by SDK
 * level, the Android ID and the wlan0 IPv4 subnet mask, plus a package presence test. The two
 * network readers walk all interfaces and act only on the one named wlan0. They swallow every
 * exception and fall back to fixed strings. androidId needs EQApplication.instance to be set
 * before it is read.
 */
package lt.zennenex.hhtview.Utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

import lt.zennenex.hhtview.core.EQApplication

object DeviceUtils {

    @get:JvmName("getMACAddress")
    val macAddress: String
        get() {
            try {
                // A null enumeration makes Collections.list throw, which the catch below turns
                // into the fallback value.
                val all: MutableList<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (nif.name.lowercase(Locale.getDefault()) != "wlan0") continue

                    // An interface without a hardware address ends the search with an empty
                    // string; later interfaces are not checked.
                    val macBytes = nif.hardwareAddress ?: return ""

                    val mac = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; a negative byte
                        // such as -1 prints as FF, not as a sign.
                        mac.append(String.format("%02X:", b))
                    }
                    // Guards deleteCharAt for a zero-length address, where no trailing colon was
                    // written.
                    if (mac.isNotEmpty()) {
                        mac.deleteCharAt(mac.length - 1)
                    }
                    return mac.toString()
                }
            } catch (ignored: Exception) {
            }

            // Reached when no interface is named wlan0 or any lookup throws.
            return "02:00:00:00:00:00"
        }

    val serialNo: String
        @SuppressLint("HardwareIds", "Range")
        get() {
            val serial: String
            // API 25 and below read Build.SERIAL, and API 29 and up always get a fixed
            // fourteen-zero string. Only API 26 to 28 call Build.getSerial(), which needs the
            // phone-state permission.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
                serial = Build.SERIAL
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serial = "00000000000000"
            }
            else{
                serial = Build.getSerial()
            }

            return serial
        }

    val androidId: String
        get() {
            // Goes through the application context's resolver, so no Context has to be passed in.
            val cr = EQApplication.instance.applicationContext.contentResolver
            return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID)
        }

    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        // getPackageInfo serves only as a probe: NameNotFoundException means absent, while any
        // other exception still propagates.
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun getSubnetMask(context: Context): String {
        try {
            val en: MutableList<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in en) {
                if (intf.name.lowercase(Locale.getDefault()) != "wlan0") continue

                // Serves only as a presence check: a wlan0 without a hardware address returns an
                // empty string at once.
                val hardwareAddress = intf.hardwareAddress
                    ?: //Little check
                     return ""

                val enumIpAddr = intf.inetAddresses
                for (inetAddress in enumIpAddr) {
                    if (inetAddress is Inet4Address) {
                        // Looks up the interface that owns this IPv4 address and returns the
                        // prefix length of its first IPv4 entry.
                        val ni = NetworkInterface.getByInetAddress(inetAddress)
                        for (ia in ni.interfaceAddresses) {
                            if (ia.address is Inet4Address) {
                                return prefixToString(ia.networkPrefixLength)
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        // Reached when nothing matched or any lookup threw.
        return "255.255.255.255"
    }

    private fun prefixToString(prefix: Short): String {
        val addr = -0x1 shl 32 - prefix
        return (((addr and 0xffffff.inv()) shr 24 and 0xff).toString() + "." +
                ((addr and 0xff0000) shr 16 and 0xff) + "." +
                ((addr and 0xff00) shr 8 and 0xff) + "." +
                (addr and 0xff and 0xff))
    }


}
