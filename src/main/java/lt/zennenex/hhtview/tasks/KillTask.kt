package lt.zennenex.hhtview.tasks

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Process
import lt.zennenex.hhtview.communication.SocketService

/**
 * Shuts the app down: after the delay given in milliseconds (none by default) the socket service
 * is stopped, the activities are finished and the process ends.
 */
class KillTask(private val activity: Activity) : AsyncTask<Long, Void, Unit>() {

    override fun doInBackground(vararg params: Long?) {
        // The wait runs on the worker thread, so the UI keeps working meanwhile.
        Thread.sleep(params.firstOrNull() ?: 0L)
    }

    /**
     * The service is stopped and the activities finished before the process is killed.
     */
    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        activity.stopService(Intent(activity, SocketService::class.java))
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
    }
}
