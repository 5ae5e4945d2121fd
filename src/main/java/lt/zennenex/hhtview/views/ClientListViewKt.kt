package lt.zennenex.hhtview.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

/**
 * The ListView is wrapped so the control's outer view sits in a RelativeLayout parent while the
 * list itself uses LinearLayout params.
 */
fun createListViewWrapper(context: Context) : View {
    val background = LinearLayout(context)

    background.layoutParams = RelativeLayout.LayoutParams(0, 0)

    background.addView(ListView(context))

    return background
}
