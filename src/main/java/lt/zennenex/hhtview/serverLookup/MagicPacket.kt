/*
 * Builds the lookup request and parses replies for Lookup, both in US-ASCII and framed by the
 * NUL-terminated magic string; unpack fills isRunning and serverAddress for each reply.
 */
package lt.zennenex.hhtview.serverLookup

import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.text.Charsets

class MagicPacket {
    private val encoding = Charsets.US_ASCII
    private val magicByteStr = "SrvLookup/1.0\u0000"
    private val magicByte:ByteArray = magicByteStr.toByteArray(encoding)

    var isRunning = false
    var serverAddress:InetAddress? = null

    /**
     * The layout is the magic, one zero byte left by the array's initial value, then the request
     * and a NUL; for workgroup "lab" that is 14 + 1 + 19 = 34 bytes.
     */
    fun pack(workgroup:String):ByteArray{
        val innerDataString = "HHTServer V1.0\\${workgroup.uppercase()}\u0000"

        val byteInnerString = innerDataString.toByteArray(encoding)

        val result = ByteArray(magicByte.size + 1 + byteInnerString.size)

        System.arraycopy(magicByte, 0, result, 0, magicByte.size)
        System.arraycopy(byteInnerString, 0, result, magicByte.size + 1, byteInnerString.size)

        return result
    }

    /**
     * Only the first non-empty NUL-separated token after the magic is read, and "RUNNING" sets
     * isRunning; a reply without the prefix leaves both fields at their defaults.
     */
    fun unpack(address: InetAddress, data: ByteArray){
        //check if bytearray starts with magicByte
        val byteString = ByteBuffer.wrap(data)

        val s = encoding.decode(byteString).toString()

        if(!s.startsWith(magicByteStr)) return

        val serverStringData = s.substring(magicByteStr.length)

        val serverString = serverStringData.split("\u0000").filter { it.isNotEmpty() }

        this.serverAddress = address
        if(serverString.firstOrNull() == "RUNNING") isRunning = true
    }
}
