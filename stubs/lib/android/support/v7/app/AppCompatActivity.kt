// Stand-in for the support library's AppCompatActivity: the platform Activity does its work.
package android.support.v7.app

import android.app.ActionBar
import android.app.Activity
import android.support.v7.widget.Toolbar

open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar

    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }
}
