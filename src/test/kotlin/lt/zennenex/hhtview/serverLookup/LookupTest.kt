/*
 * Checks that Lookup.send() picks a running server over a stopped one. A thread bound to the
 * loopback HHT port records each query and answers from two other loopback addresses, the stopped
 * one first. Closing the sockets after send() makes the thread's receive throw and isClosed end
 * its loop.
 */
package lt.zennenex.hhtview.serverLookup

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.HHT_PORT
import lt.zennenex.hhtview.core.EQApplication
import org.junit.Assert.assertEquals
import org.junit.Test

class LookupTest : AppTestBase() {

    /**
     * Two servers answer one lookup: a stopped one first, then a running one.
     */
    @Test
    fun lookupPrefersARunningServer() {
        device()
        val activity = startApp()
        val asked = mutableListOf<String>()
        // Bound to HHT_PORT on loopback so the app's query reaches this socket.
        val listener = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), HHT_PORT))
        val stopped = DatagramSocket(InetSocketAddress("127.0.0.2", 0))
        val running = DatagramSocket(InetSocketAddress("127.0.0.3", 0))
        Thread {
            val packet = DatagramPacket(ByteArray(128), 128)
            while (!listener.isClosed) try {
                listener.receive(packet)
                asked += String(packet.data, 0, packet.length, Charsets.US_ASCII)
                for ((socket, state) in listOf(stopped to "STOPPED", running to "RUNNING")) {
                    // Each answer is the protocol header, a NUL byte, the state, and a closing NUL
                    // byte.
                    val answer = "SrvLookup/1.0\u0000$state\u0000".toByteArray(Charsets.US_ASCII)
                    socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            } catch (e: Exception) {
            }
        }.start()

        // finally closes all three sockets even if send() throws, which also ends the answering
        // thread.
        try {
            Lookup(activity).send()
        } finally {
            listOf(listener, stopped, running).forEach { it.close() }
        }

        assertEquals("SrvLookup/1.0\u0000\u0000HHTServer V1.0\\HHTSTUB\u0000", asked.first())
        // The chosen address is the running server's host with HHT_PORT, not the ephemeral port it
        // answered from.
        assertEquals(InetSocketAddress("127.0.0.3", HHT_PORT), EQApplication.bestServer)
    }
}
