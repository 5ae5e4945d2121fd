package lt.zennenex.hhtview.activities

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.INVALID_PASSWORD_MESSAGE
import lt.zennenex.hhtview.MSG_LICENCE_REFUSED
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.Utils.VisibilityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestBase() {

    @Test
    fun startShowsItsStatusAndChecksForUpdatesThenTheLicence() {
        startSoap()
        device(autoUpdate = true)
        // Only create() runs, not setup(), so the status text and the visible progress bar are
        // checked straight after onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("HHTView - 1.7.3", activity.findViewById<TextView>(R.id.tv_status).text.toString())
        assertTrue(VisibilityUtils.isVisible(activity.findViewById(R.id.progressBar)))

        waitFor("the licence refusal") { dialogText() == MSG_LICENCE_REFUSED }
        // soap.calls keeps the order of the calls, so this proves that with auto-update on, the
        // version check comes before the licence check.
        assertEquals(listOf("GETANDROIDVERSIONInput", "GETANDROIDLICENCEInput"), soap!!.calls)
        assertEquals(MSG_LICENCE_REFUSED, activity.findViewById<TextView>(R.id.tv_status).text.toString())
        // refused: nothing connects
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun licenceIsRefusedWithoutAnUpdateService() {
        device()
        startApp()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun settingsWindowOpensOnlyWithTheAdminPassword() {
        device()
        val activity = startApp()
        activity.findViewById<TextView>(R.id.tv_status).performClick()
        val dialog = latestDialog()!!
        val password = dialog.findViewById<EditText>(R.id.password)

        // A wrong password gives the invalid-password toast and opens nothing.
        password.setText("wrong")
        dialog.findViewById<Button>(R.id.button_yes).performClick()
        assertEquals(INVALID_PASSWORD_MESSAGE, toast())
        assertNull(nextStartedActivity())

        // "secret" is the admin-password that device() writes, so this click opens
        // SettingsActivity and closes the dialog.
        password.setText("secret")
        dialog.findViewById<Button>(R.id.button_yes).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(!dialog.isShowing)
    }
}
