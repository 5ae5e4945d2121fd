/*
 * Appends one plain text message as a line to the current day's log file on external storage, off
 * the main thread. doInBackground creates the root folder, the logs folder and the file where
 * missing, then calls Log. Log appends the line built by formatLogMessage.
 */
package lt.zennenex.hhtview.tasks

import android.os.AsyncTask
import android.os.Environment
import lt.zennenex.hhtview.LOCATION_OF_LOGS
import lt.zennenex.hhtview.ROOT_LOCATION
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

class LogTask(var message: String?, var direction: LogDirections, var stage: LogStage, var handle: Long?): AsyncTask<Void, Void, Boolean>() {

    /**
     * Fixed at construction, so a task that waits in the executor still logs the time it was
     * created.
     */
    val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date())

    override fun doInBackground(vararg params: Void?): Boolean {
        val sdCard = Environment.getExternalStorageDirectory()
        val dir = File(sdCard.absolutePath + "/" + ROOT_LOCATION)
        if(!dir.exists()) dir.mkdir()
        val dirLogs = File(dir.absolutePath + "/" + LOCATION_OF_LOGS)
        if(!dirLogs.exists()) dirLogs.mkdir()
        // One file per day, named yyyy-MM-dd.log, shared by all tasks that run on that date.
        val file = File(dirLogs.absolutePath + "/" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log")
        if(!file.exists()) file.createNewFile()
        Log(file, message, direction, stage, handle)
        return true
    }

    fun formatLogMessage(message: String?, direction: LogDirections, stage: LogStage, handle: Long?): String {
        // A null message is written as the text "null", and the handle is added only when present.
        return if(handle != null)
            direction.code + ": " + currentTime + " " + stage.name + ": " + message + " " + handle
        else
            direction.code + ": " + currentTime + " " + stage.name + ": " + message
    }

    @Throws(IOException::class)
    fun Log(file: File, message: String?, direction: LogDirections, stage: LogStage, handle: Long?){
        // Opening with append set to true adds to the file, and use closes the stream after the
        // line is written.
        BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)).use { writer ->
            writer.append(formatLogMessage(message, direction, stage, handle))
            writer.newLine()
        }
    }
}
