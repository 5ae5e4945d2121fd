/*
 * Reads Message objects off a stream on its own thread and groups them into batches. Each batch is
 * handed to MessageManager when a closing message type or a reply request arrives. The loop runs
 * while EQApplication.started holds. Each failed read or typeless message goes to the subclass's
 * handleError, except timeouts while the app is idle.
 */
package lt.zennenex.hhtview.communication

import java.io.InputStream
import java.net.SocketTimeoutException
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.WifiHelper
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.MessageTypes

abstract class InputStreamThread(private val input: InputStream) : Thread() {
    /**
     * Only this thread touches the buffer. MessageManager.push copies the list before its
     * coroutine runs, so clearing it right after a push is allowed.
     */
    private var buffer: MutableList<Message> = mutableListOf()

    abstract fun handleError()

    override fun run() {

        // Drops any partial batch left over from an earlier run.
        buffer.clear()

        // started is checked only between reads, so a blocked read delays exit until it returns or
        // times out.
        while (EQApplication.started) {
            readMessage()
        }
    }

    private fun readMessage() {
        val message = Message(null, null)
        try
        {
            message.read(input)
        }
        catch (e: SocketTimeoutException)
        {
            Logger.log(e.message)

            // An idle timeout is not an error, and the loop simply reads again.
            if(EQApplication.isIdle())
            {
                return
            }

            handleError()
            return
        }
        catch (e: Exception)
        {
            Logger.log(e.message)
            Logger.log(e.stackTraceToString())

            handleError()
            return
        }

        // Only a message read whole gets here; a failed read was reported once above.
        dispatchMessage(message)
    }

    private fun dispatchMessage(msg: Message) {
        // A message read without a type is reported and never buffered.
        if (msg.message == null)
        {
            handleError()
            return
        }
        buffer.add(msg)
        // For example, two ordinary messages followed by HHTM_COMMIT are pushed as one
        // three-message list.
        if (msg.message == MessageTypes.HHTM_COMMIT
                || msg.message == MessageTypes.HHTM_REFRESHSTART
                || msg.message == MessageTypes.HHTM_REFRESHEND
                || msg.message == MessageTypes.HHTM_QUIT
                || msg.message == MessageTypes.HHTM_SHORTMESSAGE
                || msg.message == MessageTypes.HHTM_SHOWSTATUS
                || msg.message == MessageTypes.HHTM_NOOP
                || msg.isReplyRequested()
        ) {
            EQApplication.startAction(false)

            MessageManager.push(buffer)
            buffer.clear()
            WifiHelper.resetLevel()
        }
    }
}
