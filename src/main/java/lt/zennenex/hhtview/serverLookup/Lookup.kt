/*
 * Finds an HHT server for the active workgroup and stores its address in EQApplication.bestServer.
 * send broadcasts a MagicPacket request to the Wi-Fi subnet twice, merging replies by address. If
 * none answer, it resolves the workgroup through DNS and either takes a lone result or probes each
 * address. acceptServer then picks a reply. Status text is posted to the UI thread, while the
 * blocking socket work runs on the caller's thread.
 */
package lt.zennenex.hhtview.serverLookup

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import lt.zennenex.hhtview.HHT_PORT
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage

class Lookup(val context: MainActivity) {

    /**
     * The !! throws when the active config has no workgroup. If every stage finds nothing,
     * bestServer keeps its previous value.
     */
    fun send() {
        val workgroup: String = context.settings.getActiveConfig().workGroup!!
        var serverList: MutableList<MagicPacket> = mutableListOf()

        setStatus("Broadcasting UDP...")
        // Two rounds guard against a lost datagram; a server that answers both times is kept once
        // because entries are compared by serverAddress.
        repeat(2) {
            val lookupList = sendPacket(workgroup)

            lookupList.forEach { lookupEntry ->
                if (serverList.none { it.serverAddress == lookupEntry.serverAddress }) serverList.add(lookupEntry)
            }
        }

        if (serverList.any()) {
            acceptServer(serverList)
            return
        }

        //Try DNS
        val dnsAddresses:List<InetAddress> = getAllAddressesByDNS(workgroup)
        // One DNS answer is taken without a UDP probe. With zero answers the list below is empty,
        // so sendPacket falls back to the subnet broadcast again instead of probing anything.
        if(dnsAddresses.size == 1){
            setServer(dnsAddresses[0])
            return
        }

        setStatus("Broadcasting UDP (DNS)...")
        repeat(2) {
            val lookupList = sendPacket(workgroup, dnsAddresses)

            lookupList.forEach { lookupEntry ->
                if (serverList.none { it.serverAddress == lookupEntry.serverAddress }) serverList.add(lookupEntry)
            }
        }

        acceptServer(serverList)
    }

    /**
     * Returns every parsed reply, duplicates included. Unicast waits for one reply per address, so
     * n silent addresses cost about 2n seconds; broadcast keeps reading until a 2000 ms gap ends
     * the loop.
     */
    private fun sendPacket(workgroup: String, addressList: List<InetAddress>? = null): List<MagicPacket> {
        val udpSocket = DatagramSocket()
        udpSocket.soTimeout = 2000
        udpSocket.broadcast = true

        val serverList = mutableListOf<MagicPacket>()

        val magicPacket = MagicPacket().pack(workgroup)
        // Replies longer than 128 bytes are cut to the buffer size, and the same packet object is
        // reused for every receive.
        val receiveBuffer = ByteArray(128)
        val receivePacket:DatagramPacket = DatagramPacket(receiveBuffer, receiveBuffer.size)

        if (!addressList.isNullOrEmpty()) {
            addressList.forEach { address ->  //from DNS search
                val sendPacket = DatagramPacket(magicPacket, magicPacket.size, address, HHT_PORT)

                // Send to a specified address
                if (sendBroadcast(udpSocket, sendPacket)) {
                    // Wait for a single response
                    try {
                        udpSocket.receive(receivePacket)

                        Logger.log("Found server: ${receivePacket.address.hostAddress}}", LogDirections.OUT, LogStage.END)

                        val packet = MagicPacket()
                        packet.unpack(receivePacket.address,receivePacket.data)
                        serverList.add(packet)

                    } catch (ex: Exception) {
                        // Timeout, continue
                        Logger.log("Server DNS find timeout", LogDirections.OUT, LogStage.END)
                        Logger.log(ex.message)
                        Logger.log(ex.stackTraceToString())
                    }
                }
            }
        }
        else{ //direct search
            val sendPacket = DatagramPacket(magicPacket, magicPacket.size, getSubnetAddress(), HHT_PORT)

            // Send to a broadcast address
            if (sendBroadcast(udpSocket, sendPacket)) {
                // Spin until no more data received
                try {
                    // The only exit is the exception thrown by receive, normally a
                    // SocketTimeoutException once no reply arrives within soTimeout.
                    while (true) {
                        udpSocket.receive(receivePacket)

                        Logger.log("Found server: ${receivePacket.address.hostAddress}}", LogDirections.OUT, LogStage.END)

                        val packet = MagicPacket()
                        packet.unpack(receivePacket.address,receivePacket.data)
                        serverList.add(packet)
                    }
                } catch (ex: Exception) {
                    // Timeout, continue
                    Logger.log("Server find timeout/finished", LogDirections.OUT, LogStage.END)
                    Logger.log(ex.message)
                    Logger.log(ex.stackTraceToString())
                }
            }
        }

        //Close broadcast
        if(!udpSocket.isClosed) udpSocket.close()

        return serverList
    }

    /**
     * Reports failure as false, so a failed send yields an empty result rather than an exception.
     */
    private fun sendBroadcast(udpSocket: DatagramSocket, sendPacket: DatagramPacket): Boolean {
        try {
            udpSocket.send(sendPacket)
            return true
        } catch (ex: Exception) {
            Logger.log(ex.message)
            Logger.log(ex.stackTraceToString())
        }
        return false
    }

    // Prefers the first running server, otherwise the first one found
    private fun acceptServer(serverList: List<MagicPacket>) {
        if(serverList.isEmpty()) return
        // The !! cannot fail because any has just confirmed a running entry.
        val server:MagicPacket = if(serverList.any { it.isRunning})
            serverList.firstOrNull { it.isRunning }!!
        else
            serverList[0]

        setServer(server.serverAddress)
    }

    private fun setServer(serverAddress:InetAddress?){
        setStatus("Connecting to resolved IP...")
        try {
            // Any exception while building the socket address clears bestServer instead of leaving
            // an older value.
            EQApplication.bestServer = InetSocketAddress(serverAddress, HHT_PORT)
        } catch (ex: Exception) {
            EQApplication.bestServer = null
            Logger.log("Connect: ${ex.message}", LogDirections.OUT, LogStage.UNKNOWN)
        }
    }

    private fun getSubnetAddress(): InetAddress {
        val wm = EQApplication.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wm.dhcpInfo
        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        val quads = ByteArray(4)
        // dhcpInfo holds the first octet in the lowest byte, so the quads come out in address
        // order.
        for (k in quads.indices) {
            quads[k] = ((broadcast shr k * 8) and 0xFF).toByte()
        }

        val inetAddress: InetAddress = InetAddress.getByAddress(quads)
        Logger.log("getSubnetAddress -> ${quads[0].toUByte()}.${quads[1].toUByte()}.${quads[2].toUByte()}.${quads[3].toUByte()}")

        return inetAddress
    }

    /**
     * Resolution errors such as an unknown host are logged and give an empty list, which send
     * treats like no answer.
     */
    private fun getAllAddressesByDNS(workgroup:String):List<InetAddress>{
        var addresses:List<InetAddress> = emptyList()

        try {
            addresses = InetAddress.getAllByName(workgroup).toList()
        } catch (ex: Exception) {
            Logger.log(ex.message)
            Logger.log(ex.stackTraceToString())
        }

        return addresses
    }

    private fun setStatus(status:String){
        context.runOnUiThread {
            context.changeStatusLabel(status)
        }
    }
}
