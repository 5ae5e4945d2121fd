// Stand-in for the support library's AppCompatEditText: the platform EditText does its work.
package android.support.v7.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

open class AppCompatEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    EditText(context, attrs)
