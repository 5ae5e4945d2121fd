/*
 * Appends one line describing a list of byte arrays to the current day's log file on external
 * storage, off the main thread. doInBackground makes sure the root folder, the logs folder and the
 * file exist, in that order. It then builds a message from the prefix and
 * Utils.outputToString(details) and passes it to Log. Log opens the file for appending and writes
 * the line produced by formatLogMessage.
 */
package lt.zennenex.hhtview.tasks

import android.os.AsyncTask
import android.os.Environment
import lt.zennenex.hhtview.LOCATION_OF_LOGS
import lt.zennenex.hhtview.ROOT_LOCATION
import lt.zennenex.hhtview.Utils.Utils
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

class LogStreamTask(var details: List<ByteArray>, var direction: LogDirections, var stage: LogStage, var handle: Long?, var prefix : String = ""): AsyncTask<Void, Void, Boolean>() {

    /**
     * Captured when the task object is constructed, so the logged time is creation time, not the
     * moment the background work runs.
     */
    val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date())

    override fun doInBackground(vararg params: Void?): Boolean {
        val sdCard = Environment.getExternalStorageDirectory()
        val dir = File(sdCard.absolutePath + "/" + ROOT_LOCATION)
        // mkdir creates only one level, so the root folder has to be created before the logs
        // folder inside it.
        if(!dir.exists()) dir.mkdir()
        val dirLogs = File(dir.absolutePath + "/" + LOCATION_OF_LOGS)
        if(!dirLogs.exists()) dirLogs.mkdir()
        // Named by yyyy-MM-dd, so every task run on the same day writes into the same file.
        val file = File(dirLogs.absolutePath + "/" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log")
        if(!file.exists()) file.createNewFile()
        Log(file, "msg(" + prefix + "):" + Utils.outputToString(details), direction, stage, handle)
        return true
    }

    fun formatLogMessage(message: String?, direction: LogDirections, stage: LogStage, handle: Long?): String {
        // The handle is appended after the message only when it is non-null.
        return if(handle != null)
            direction.code + ": " + currentTime + " " + stage.name + ": " + message + " " + handle
        else
            direction.code + ": " + currentTime + " " + stage.name + ": " + message
    }

    @Throws(IOException::class)
    fun Log(file: File, message: String?, direction: LogDirections, stage: LogStage, handle: Long?){
        // Append mode keeps earlier lines, and use closes the writer even if writing throws.
        BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)).use { writer ->
            writer.append(formatLogMessage(message, direction, stage, handle))
            writer.newLine()
        }
    }
}
