/*
 * Forwards writes to a socket's stream and, when settings enable device logging, batches each
 * written byte array, then passes the batch to Logger on flush tagged with the local port.
 */
package lt.zennenex.hhtview.core

import java.io.OutputStream
import java.net.Socket
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.SettingsManager

class LoggedOutputStream(val stream: OutputStream, val socket: Socket) : OutputStream() {
    var data = mutableListOf<ByteArray>()
    private var logging = SettingsManager.getSettings().device!!.logging!!

    override fun write(b: Int) {
        stream.write(b)
    }

    override fun write(b: ByteArray) {
        if (logging) {
            data.add(b)
        }
        stream.write(b)
    }

    override fun flush() {
        if (logging) {
            val chunks = data
            data = mutableListOf()

            Logger.log(chunks, socket.localPort.toString())
        }
        stream.flush()
    }


}
