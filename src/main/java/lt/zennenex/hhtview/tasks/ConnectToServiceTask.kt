package lt.zennenex.hhtview.tasks

import android.os.AsyncTask
import java.net.InetSocketAddress
import java.net.Socket
import lt.zennenex.hhtview.HHT_SOCKET_TIMEOUT
import lt.zennenex.hhtview.HHT_TIMEOUT
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.SocketHelper
import lt.zennenex.hhtview.communication.SocketService

/**
 * Connects to the HHT server off the main thread and hands the socket, or null when the connection
 * failed, to the service.
 */
class ConnectToServiceTask(private val address: InetSocketAddress, private val service: SocketService) :
    AsyncTask<Void, Void, Socket?>() {

    override fun doInBackground(vararg params: Void?): Socket? {
        Logger.log(Logger.Connect)
        val socket = Socket()
        return try {
            // Connecting gives up after HHT_TIMEOUT ms.
            socket.connect(address, HHT_TIMEOUT)
            // Each later read on the socket gives up after HHT_SOCKET_TIMEOUT ms.
            socket.soTimeout = HHT_SOCKET_TIMEOUT
            SocketHelper.setKeepAlive(socket)
            socket
        } catch (e: Exception) {
            Logger.log(e.message)
            // The unconnected socket is closed so its descriptor is freed.
            socket.close()
            null
        }
    }

    override fun onPostExecute(result: Socket?) {
        super.onPostExecute(result)
        // Runs on the main thread; a null socket tells the service the connection failed.
        service.onConnected(result)
    }
}
