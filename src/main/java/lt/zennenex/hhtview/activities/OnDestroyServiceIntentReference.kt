/*
 * Exposes the given MainActivity's serviceIntent as a mutable property reference: get reads the
 * field, and set stores the value cast to Intent?.
 */
package lt.zennenex.hhtview.activities

import android.content.Intent
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnDestroyServiceIntentReference(activity: MainActivity) : MutablePropertyReference0Impl(activity, MainActivity::class.java, "serviceIntent", "getServiceIntent()Landroid/content/Intent;", 0) {
    override fun get(): Any? = (receiver as MainActivity).serviceIntent
    override fun set(value: Any?) { (receiver as MainActivity).serviceIntent = (value as Intent?) }
}
