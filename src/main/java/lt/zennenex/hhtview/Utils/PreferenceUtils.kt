/*
 * Stores dates as strings in the app's private preferences and reads them back with one fixed
 * pattern that has no zone, so values are read and written in the default time zone.
 */
package lt.zennenex.hhtview.Utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import lt.zennenex.hhtview.VISION_PREFERENCES
import lt.zennenex.hhtview.core.EQApplication

object PreferenceUtils {
    fun getDate(key: String): Date? {
        val dateStr = PreferenceUtils.getString(key)
        // A missing key or empty string gives null; text that does not match the pattern makes
        // parse throw.
        if (dateStr.isNullOrEmpty()) {
            return null
        }

        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        return format.parse(dateStr)
    }

    fun getString(key: String): String? {
        val pref = EQApplication.instance.getSharedPreferences(VISION_PREFERENCES, Context.MODE_PRIVATE)
        return pref.getString(key, null)
    }

    fun setDate(key: String, value: Date) {
        val pref = EQApplication.instance.getSharedPreferences(VISION_PREFERENCES, Context.MODE_PRIVATE)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val editor = pref.edit()
        editor.putString(key, format.format(value))
        // commit writes synchronously on the calling thread.
        editor.commit()
    }
}
