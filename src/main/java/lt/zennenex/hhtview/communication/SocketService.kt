/*
 * Runs an Android service that opens a TCP link to an address passed in its start intent and
 * relays messages between that socket and the rest of the app through broadcasts. onConnected
 * takes a socket and, if it is connected, wires a reader thread on its input and a logged output
 * stream, starts the reader, launches the handshake and broadcasts that the app is ready. Outgoing
 * replies arrive as broadcasts and are written one at a time on an IO coroutine scope under a
 * mutex. Read, write and handshake failures all go through disconnect, which clears the shared
 * started flag, closes the socket and may broadcast a follow-up action.
 */
package lt.zennenex.hhtview.communication

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import lt.zennenex.hhtview.RECEIVER_APP_READY
import lt.zennenex.hhtview.RECEIVER_DATA
import lt.zennenex.hhtview.RECEIVER_MSG_OBJECT
import lt.zennenex.hhtview.RECEIVER_NO_SERVERS
import lt.zennenex.hhtview.RECEIVER_PERMISSION
import lt.zennenex.hhtview.RECEIVER_RESTART_SERVER
import lt.zennenex.hhtview.RECEIVER_SEND_CLOSE
import lt.zennenex.hhtview.RECEIVER_SEND_REPLY
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.core.LoggedOutputStream
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.tasks.ConnectToServiceTask

class SocketService : Service() {
    /**
     * IO-dispatched scope for the handshake and every message write; onDestroy cancels it.
     */
    private val scope: CoroutineScope
    private var input: InputStreamThread? = null
    var output: OutputStream? = null
    private var connection: Socket? = null
    /**
     * Held for the whole of each putMessage call, so writes from successive broadcasts reach the
     * stream one after another.
     */
    private val mutex: Mutex = Mutex()
    private var mainServiceReceiver: BroadcastReceiver? = null

    init {
        scope = CoroutineScope(Job() + Dispatchers.IO)
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()

        Logger.log("SocketService.onCreate")

        mainServiceReceiver = ServiceReceiver()
        registerReceiver();
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Logger.log("Start socket service command")
        super.onStartCommand(intent, flags, startId)

        // The start intent must carry an InetSocketAddress under "service"; a null intent or any
        // other value makes this cast throw.
        val address = intent?.extras?.get("service") as InetSocketAddress
        ConnectToServiceTask(address, this).execute()

        // After the system kills the service, it is not recreated until another start command
        // arrives.
        return START_NOT_STICKY
    }

    fun onConnected(connection: Socket?) {
        // A null or unconnected socket sets up no streams and broadcasts RECEIVER_NO_SERVERS
        // through disconnect.
        if (connection !== null && connection.isConnected) {
            this.connection = connection
            input = InputStreamCommander(BufferedInputStream(connection.getInputStream()))
            output = LoggedOutputStream(connection.getOutputStream(), connection)
            // Both streams are assigned first, since the reader and the handshake use them. The
            // ready broadcast follows only the handshake's launch, not its completion.
            startCommanders()
            sendBroad(RECEIVER_APP_READY, null)

        } else {
            disconnect(RECEIVER_NO_SERVERS)
        }
    }

    /**
     * A read failure on the socket ends in a RECEIVER_RESTART_SERVER broadcast.
     */
    private inner class InputStreamCommander(input: InputStream) : InputStreamThread(input) {
        override fun handleError() {
            disconnect(RECEIVER_RESTART_SERVER)
        }
    }

    /**
     * The reader is interrupted and the scope cancelled before the socket closes. Passing null
     * means no broadcast goes out on teardown.
     */
    override fun onDestroy() {
        input?.interrupt()
        scope.cancel()
        disconnect(null)
        unregisterReceiver(mainServiceReceiver)
        mainServiceReceiver = null
        super.onDestroy()
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(RECEIVER_SEND_REPLY)
        intentFilter.addAction(RECEIVER_SEND_CLOSE)
        // This receiver accepts only broadcasts from this app: from API 33 by its export state,
        // below it by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mainServiceReceiver, intentFilter, RECEIVER_PERMISSION, null)
        }
    }

    private fun closeSocket() {
        Logger.log("closeSocket")
        if (connection != null) {
            try {
                connection?.close()
                connection = null
            } catch (e: Exception) {
                Logger.log(e.message)
                Logger.log(e.stackTraceToString())
                connection = null
            }
        }
    }

    private fun startCommanders() {
        Logger.log("startCommanders")
        // Until this is true, the receiver drops reply broadcasts instead of writing them.
        EQApplication.started = true
        if (input != null) {
            input?.start()
        }
        notifyServer()
    }

    inner class ServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter only admits the two actions handled below, so the action is set whenever
            // this runs.
            when (intent.action!!) {
                RECEIVER_SEND_CLOSE -> {
                    disconnect(null)
                }
                RECEIVER_SEND_REPLY -> {
                    val data = intent.getBundleExtra(RECEIVER_DATA)
                    // A broadcast without this bundle or object makes the cast throw.
                    val msg = data?.getSerializable(RECEIVER_MSG_OBJECT) as Message
                    // The write runs off the receiver's thread; started undispatched, each message
                    // queues on the mutex in the order it arrived. Messages arriving while not
                    // started are dropped silently.
                    if (EQApplication.started) scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        putMessage(msg)
                    }
                }
            }
        }
    }

    private fun sendBroad(action: String, obj: Serializable?) {
        val intent = Intent()
        intent.action = action
        val bundle = Bundle()
        // A null object is stored as a null value under the same key.
        bundle.putSerializable(RECEIVER_MSG_OBJECT, obj)
        intent.putExtra(RECEIVER_DATA, bundle)
        sendBroadcast(intent)
    }

    /**
     * A null action only tears down. For example, SEND_CLOSE and onDestroy pass null, while I/O
     * failures pass RECEIVER_RESTART_SERVER.
     */
    internal fun disconnect(action: String?) {
        Logger.log("disconnect")
        EQApplication.startAction(false)
        EQApplication.started = false
        closeSocket()
        if (action is String) {
            sendBroad(action, null)
        }
    }

    /**
     * The mutex stays locked until the async write completes through await, so the next message's
     * write waits. Any exception is logged and turned into a restart disconnect instead of
     * reaching the caller.
     */
    internal suspend fun putMessage(msg: Message): Unit = mutex.withLock {

        scope.async {
            try {
                // A photo message consumes largeData once and then clears it. A second photo
                // message sent without new data carries an empty array.
                if (msg.message == MessageTypes.HHTM_GET_PHOTO) {
                    msg.setData(EQApplication.largeData ?: ByteArray(0))
                    EQApplication.largeData = null
                }
                msg.write(output)
            } catch (e: Exception) {
                Logger.log(e.message)
                Logger.log(e.stackTraceToString())
                disconnect(RECEIVER_RESTART_SERVER)
            }
        }.await()
    }

    private fun notifyServer() {
        // startAction(true) runs only after the handshake bytes are written and flushed without an
        // exception.
        scope.launch {
            try {
                callServer(output)
                EQApplication.startAction(true)
            } catch (e: Exception) {
                Logger.log(e.message)
                Logger.log(e.stackTraceToString())
                disconnect(RECEIVER_RESTART_SERVER)
            }
        }
    }

    // Handshake: protocol version line, then the START command
    @Throws(IOException::class)
    private fun callServer(output: OutputStream?) {
        // A null stream writes nothing and raises nothing, so notifyServer still reports success.
        // Otherwise the server receives two ASCII lines, "HHTM <version>" and then "START",
        // flushed once at the end.
        if (output != null) {
            output.write(("HHTM ${Message.HHTMessageVersion}\n").toByteArray(Charsets.US_ASCII))
        }

        if (output != null) {
            output.write(("START\n").toByteArray(Charsets.US_ASCII))
        }
        output?.flush()
    }

}
