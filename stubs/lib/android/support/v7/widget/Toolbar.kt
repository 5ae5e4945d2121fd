// Stand-in for the support library's Toolbar: the platform Toolbar does its work.
package android.support.v7.widget

import android.content.Context
import android.util.AttributeSet

open class Toolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.Toolbar(context, attrs)
