/*
 * Gives fixed stage labels and log overloads that each read the device settings on every call.
 * Only when logging is enabled do they build a LogTask, or a LogStreamTask for lists of byte
 * arrays, and start it with execute. device and logging are force-unwrapped, so settings must be
 * loaded before any logging. Overloads without direction and stage pass NONE, UNKNOWN and a null
 * handle.
 */
package lt.zennenex.hhtview.Utils

import java.io.OutputStream
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage
import lt.zennenex.hhtview.tasks.LogStreamTask
import lt.zennenex.hhtview.tasks.LogTask

class Logger {

    companion object {

        const val Connect = "Connect"
        const val BroadcastStart = "Broadcast start"
        const val BroadcastFinish = "Broadcast finish"
        const val RenderStart = "Render start"
        const val RenderFinish = "Render finish"
        const val MessageRead = "Message read"
        const val UnsupportedMessageType = "Unsuported message type"
        const val MessageWrite = "Message write"

        /**
         * Method which logs message
         *
         * @param message string message
         */
        fun log(message: String?, direction: LogDirections, stage: LogStage, handle: Long? = null) {
            if (SettingsManager.getSettings().device!!.logging!!)
                LogTask(message, direction, stage, handle).execute()
        }

        /**
         * Method which logs message
         *
         * @param message string message
         */
        fun log(message: String?) {
            if (SettingsManager.getSettings().device!!
                    .logging!!) LogTask(message, LogDirections.NONE, LogStage.UNKNOWN, null)
                    .execute()
        }

        /**
         * Method which logs byte array content
         *
         * @param message byte array
         */
        fun log(message: ByteArray?) {
            // contentToString writes the bytes as a bracketed list, e.g. [1, 2, 3]; a null array
            // gives "null".
            if (SettingsManager.getSettings().device!!
                    .logging!!) LogTask(message.contentToString(), LogDirections.NONE, LogStage.UNKNOWN, null)
                    .execute()
        }

        /**
         * Method which logs output stream
         *
         * @param message OutputStream
         */
        fun log(message: OutputStream) {
            // Logs the stream's toString; ByteArrayOutputStream returns its contents, but other
            // streams may not.
            if (SettingsManager.getSettings().device!!
                    .logging!!) LogTask(message.toString(), LogDirections.NONE, LogStage.UNKNOWN, null)
                    .execute()
        }

        /**
         * prefix defaults to empty and goes to LogStreamTask unchanged.
         */
        fun log(details: List<ByteArray>, prefix: String = "") {
            if (SettingsManager.getSettings().device!!
                    .logging!!) LogStreamTask(details, LogDirections.NONE, LogStage.UNKNOWN, null, prefix)
                    .execute()
        }
    }
}
