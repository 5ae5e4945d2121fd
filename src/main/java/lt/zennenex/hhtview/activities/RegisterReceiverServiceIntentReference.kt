/*
 * Exposes the given MainActivity's serviceIntent as a mutable property reference: get returns the
 * field, and set stores the value cast to Intent?.
 */
package lt.zennenex.hhtview.activities

import android.content.Intent
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RegisterReceiverServiceIntentReference(activity: MainActivity) : MutablePropertyReference0Impl(activity, MainActivity::class.java, "serviceIntent", "getServiceIntent()Landroid/content/Intent;", 0) {
    override fun get() = (receiver as MainActivity).serviceIntent
    override fun set(value: Any?) { (receiver as MainActivity).serviceIntent = (value as Intent?) }
}
