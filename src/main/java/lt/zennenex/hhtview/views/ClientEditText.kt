package lt.zennenex.hhtview.views

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

/**
 * Wraps the edit field in a LinearLayout sized to its content, using RelativeLayout params for the
 * parent it is added to.
 */
internal fun createEditTextWrapper(context: Context): ViewGroup {
    val frameLayout = LinearLayout(context)
    frameLayout.layoutParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    val editText = AppCompatEditText(context)
    frameLayout.addView(editText)

    return frameLayout
}
