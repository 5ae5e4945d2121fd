/*
 * Settings screen that turns buttons into background tasks: stable update, testing update,
 * configuration update, app shutdown, and a jump to work group selection. Each update task gets
 * the active config's upgradeConfig and holds this activity only through a WeakReference. Results
 * come back through getUpdateResult, which shows a toast and closes the screen. A cancelled
 * ACTIVITY_RESULT_UPGRADE result through onActivityResult does the same. The change work group
 * button is shown only when the settings report more than one work group.
 */
package lt.zennenex.hhtview.activities

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import java.lang.ref.WeakReference
import lt.zennenex.hhtview.ACTIVITY_RESULT_UPGRADE
import lt.zennenex.hhtview.CHECK_CONFIG
import lt.zennenex.hhtview.CHECK_UPDATE
import lt.zennenex.hhtview.MSG_CFG_UPDATED
import lt.zennenex.hhtview.MSG_SETTINGS_FAILED_CFG_UPDATE
import lt.zennenex.hhtview.MSG_SETTINGS_FAILED_UPDATE
import lt.zennenex.hhtview.MSG_SETTINGS_UPDATE_CANCELED
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.REQUIRED_BACK_BUTTON
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.tasks.KillTask
import lt.zennenex.hhtview.tasks.UpdateAndroidStableVersionTask
import lt.zennenex.hhtview.tasks.UpdateAndroidTask
import lt.zennenex.hhtview.tasks.UpdateConfigurationTask

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.settingsToolbar))

        // The progress bar is nested inside settingsLayout, so it is looked up through that layout
        // and hidden until something shows it.
        VisibilityUtils.hide(findViewById<ConstraintLayout>(R.id.settingsLayout).findViewById<ConstraintLayout>(R.id.progressBar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.settingsUpdate).setOnClickListener {
            onClickUpdate()
        }

        findViewById<Button>(R.id.settingsUpdateTesting).setOnClickListener {
            onClickUpdateTesting()
        }

        // Visibility is decided once here from the stored settings and is not rechecked while the
        // screen stays open.
        if (SettingsManager.getSettings().isMultipleWorkGroups()) {
            findViewById<Button>(R.id.changeWorkGroup).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.changeWorkGroup).visibility = View.GONE
        }

        findViewById<Button>(R.id.settingsUpdateConfig).setOnClickListener {
            onClickUpdateConfig()
        }

        findViewById<Button>(R.id.changeWorkGroup).setOnClickListener {
            onClickChangeWorkGroup()
        }

        findViewById<Button>(R.id.shutdownApp).setOnClickListener {
            onClickShutdownApp()
        }
    }

    private fun onClickShutdownApp() {
        val killTask = KillTask(this)
        killTask.execute()
    }

    private fun onClickChangeWorkGroup() {
        val intent = Intent(this, SelectWorkGroupActivity::class.java)
        // The selection screen is told through REQUIRED_BACK_BUTTON that it was opened from
        // settings. It is started without a request code, so no result comes back here.
        intent.putExtra(REQUIRED_BACK_BUTTON, true)
        this.startActivity(intent)
    }

    private fun onClickUpdate() {
        val settings = SettingsManager.getSettings()
        val task = UpdateAndroidStableVersionTask(WeakReference(this), settings.getActiveConfig().upgradeConfig)
        task.execute()
    }

    private fun onClickUpdateTesting() {
        val settings = SettingsManager.getSettings()
        // Unlike the stable update, this task is the general UpdateAndroidTask with a third
        // argument set to true.
        val task = UpdateAndroidTask(WeakReference(this), settings.getActiveConfig().upgradeConfig, true)
        task.execute()
    }

    private fun onClickUpdateConfig() {
        val settings = SettingsManager.getSettings()
        val task = UpdateConfigurationTask(WeakReference(this), settings.getActiveConfig().upgradeConfig)
        task.execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only ACTIVITY_RESULT_UPGRADE is handled. Any other request code, or a non-cancelled
        // upgrade result, leaves the screen open.
        when (requestCode) {
            ACTIVITY_RESULT_UPGRADE -> {
                // A cancelled result for the upgrade request means the user turned down the update,
                // and the activity closes.
                if (resultCode == RESULT_CANCELED) //Activity.RESULT_CANCELED
                {
                    EQApplication.showToastMessage(MSG_SETTINGS_UPDATE_CANCELED)
                    finish()
                }
            }
        }
    }

    /**
     * Public callback for a finished task. result is read only when completedAction is
     * CHECK_CONFIG. CHECK_UPDATE always shows the failed-update toast.
     */
    fun getUpdateResult(result: Boolean, completedAction: String)
    {
        if(completedAction == CHECK_UPDATE)
        {
            EQApplication.showToastMessage(MSG_SETTINGS_FAILED_UPDATE)
        }
        else if(completedAction == CHECK_CONFIG)
        {
            if(result)
            {
                val killTask = KillTask(this)
                // The new configuration is applied by shutting the app down through KillTask,
                // given 5000L here. The no-argument call in onClickShutdownApp passes nothing.
                killTask.execute(5000L)

                EQApplication.showToastMessage(MSG_CFG_UPDATED)
            }
            else
            {
                EQApplication.showToastMessage(MSG_SETTINGS_FAILED_CFG_UPDATE)
            }
        }

        // Reached for every completedAction, including values matching neither constant, so the
        // screen always closes after a callback.
        finish()
    }
}
