/*
 * Resolves a batch of messages on the UI thread: a FutureTask turns rendering on and resolves each
 * message in order. accept then blocks on get until the task ends.
 */
package lt.zennenex.hhtview.activities

import android.support.v4.util.Consumer
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.communicationObjects.Message
import java.util.concurrent.FutureTask

internal class RegisterReceiverConsumer(private val activity: MainActivity) : Consumer<List<Message>> {
    override fun accept(messageList: List<Message>) {
        activity.futureTask = FutureTask {
            try {
                activity.setRendering(true)
                for (m in messageList) activity.resolveMessage(m)
            } catch (e: Exception) {
                Logger.log(e.message)
                Logger.log(e.stackTraceToString())
                // Rethrown after logging so that get reports the failure to the caller as an
                // ExecutionException.
                throw e
            }
            true
        }
        activity.runOnUiThread(activity.futureTask)
        activity.futureTask?.get()
    }
}
