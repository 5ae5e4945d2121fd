/*
 * Lists the work groups from the stored settings. A tap makes that position the active config and
 * starts MainActivity in a new, cleared task. The toolbar's up button shows only when the
 * launching intent sets REQUIRED_BACK_BUTTON to true.
 */
package lt.zennenex.hhtview.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.REQUIRED_BACK_BUTTON
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.models.settings.Settings

class SelectWorkGroupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_work_group)

        val toolbar = findViewById<Toolbar>(R.id.settingsToolbar)
        setSupportActionBar(toolbar)

        // One flag drives both the up arrow and the home icon. A missing extra yields false, which
        // hides both.
        val isVisibleBackButton = isVisibleBackButton()
        supportActionBar?.setDisplayHomeAsUpEnabled(isVisibleBackButton)
        supportActionBar?.setDisplayShowHomeEnabled(isVisibleBackButton)

        val settings: Settings = SettingsManager.getSettings()
        val workGroupsListView = findViewById<ListView>(R.id.work_groups_list_view)
        // List positions equal getWorkGroups indices, and onSelectWorkGroup passes those indices
        // to setActiveConfig.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, settings.getWorkGroups())
        workGroupsListView.adapter = adapter

        workGroupsListView.onItemClickListener = AdapterView.OnItemClickListener{_, _, position, _ ->
            onSelectWorkGroup(settings, position)
        }
    }

    private fun isVisibleBackButton(): Boolean{
        return intent.getBooleanExtra(REQUIRED_BACK_BUTTON, false)
    }

    private fun onSelectWorkGroup(settings: Settings, position: Int){
        settings.setActiveConfig(position)
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK finishes every activity in the current task, this one included.
        // Back therefore cannot return to the list.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
