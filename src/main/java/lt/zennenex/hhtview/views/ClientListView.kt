/*
 * Shows a single-choice list control: a LinearLayout wraps a ListView whose lines are kept in
 * listData and drawn by the inner ListViewAdapter. Host messages add, remove and select lines.
 * Keys, taps and focus changes all move the selection through setSelection, which highlights the
 * row and reports the index through appContext only when it differs from the last reported one.
 * listData is never left empty: an empty placeholder line stands in while there are no real lines
 * and is dropped when the first real line arrives.
 */
package lt.zennenex.hhtview.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.models.views.FontMetric

/**
 * Builds a zero-sized LinearLayout holding one ListView. getEssentialView unwraps it back to that
 * ListView.
 */
fun createListViewWrapper(context: Context) : View {
    val background = LinearLayout(context)

    background.layoutParams = RelativeLayout.LayoutParams(0, 0)

    background.addView(ListView(context))

    return background
}

@SuppressLint("ViewConstructor")
class ClientListView(handle: Long, parent: ClientWindow, context: Context)
    : ClientWindow(context, ControlTypes.HHTC_LISTBOX, handle, parent, createListViewWrapper(context)) {

    private var listData: ArrayList<String> = ArrayList()
    lateinit var listView: ListView
    private lateinit var adapter: ListViewAdapter
    /**
     * Index last reported through sendListItemChanged; -1 means the next setSelection reports
     * whatever index it gets.
     */
    private var lastSelectedIndex: Int = -1

    init {
        listView = view as ListView

        listView.isFocusableInTouchMode = true
        listView.isFocusable = true
        listView.itemsCanFocus = true
        // data stuff
        adapter = ListViewAdapter(context, listData)
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.divider = ColorDrawable(Color.rgb(224, 224, 224))
        listView.dividerHeight = 1

        listView.isNestedScrollingEnabled = true

        initializeLayoutParams()
        addViewToParent()

        listView.isFocusable = true
        // listener
        listView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override
            fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setSelection(position)
            }
            override
            fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // this is to make sure, that when touch event happens first select elements
        // and then act on that selected element
        listView.setOnItemClickListener { _, _, position, _ ->
            val forceSend = !listView.hasFocus()
            listView.requestFocus()
            listView.requestFocusFromTouch()

            setSelection(position, forceSend)
            onCommand(1L)
        }

        // Seeds the empty placeholder so the list always holds at least one line.
        addInvisibleItem()
    }

    override
    fun getEssentialView(view: View): View {
        return (view as LinearLayout).getChildAt(0) as ListView
    }

    private fun addInvisibleItem() {
        listData.add("")
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes the placeholder once a real line follows it. Example: [""] plus "A" becomes ["",
     * "A"], then ["A"] with row 0 highlighted.
     */
    private fun addLine(string: String?) {
        listData.add(string!!)

        if (listData[0].isEmpty()) {
            listData.removeAt(0)
            adapter.selectedItem = 0
        }
    }

    /**
     * Removing the last real line restores the placeholder and clears both the highlight and the
     * last reported index.
     */
    private fun removeLineAt(index: Int) {
        listData.removeAt(index)
        if (listData.isEmpty()) {
            listData.add("")
            resetSelectedItem()
        }
    }

    private fun removeAllLines() {
        listData.clear()
        listData.add("")
        resetSelectedItem()
    }

    @Suppress("SameParameterValue")
    private fun resetSelectedItem(fullReset: Boolean = true) {
        lastSelectedIndex = -1
        if (fullReset)
            adapter.selectedItem = -1
    }

    @Throws(NullPointerException::class)
    override
    /**
     * A null message throws. Unhandled types, or remove and select messages without a parameter,
     * go to ClientWindow.
     */
    fun onMessage(message: Message?, context: Context): Reply?
    {
        if (message != null) {
            when (message.message) {
                MessageTypes.HHTM_ADDITEM -> {
                    val str: String? = message.dataStringFromDefault()
                    if (str != null) {
                        addLine(str)
                    }
                    // Called even when no string could be read, so the view always redraws.
                    adapter.notifyDataSetChanged()
                }
                MessageTypes.HHTM_REMOVEITEM -> {
                    if (message.parameter != null) {
                        val index = message.parameter!!.toInt()
                        // Parameter -1 clears every line. Other negative or out-of-range indexes
                        // change nothing but a redraw.
                        if (index >= 0) {
                            if (index < listData.size)
                                removeLineAt(index)
                        } else if (index == -1) {
                            removeAllLines()
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        return super.onMessage(message, context)
                    }
                }
                MessageTypes.HHTM_SELECTITEM -> {
                    if (message.parameter != null) {
                        val index = message.parameter!!.toInt()
                        // Out-of-range indexes are ignored, but resetStatus still runs.
                        if (index in 0 until listData.size)
                            setSelection(index)
                        resetStatus()
                    } else {
                        return super.onMessage(message, context)
                    }
                }
                else -> {
                    return super.onMessage(message, context)
                }
            }
        } else {
            throw NullPointerException()
        }
        return null
    }

    override
    fun onKeyEntered(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // digit and letter keys
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9
            ,
            KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D,
            KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H,
            KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
            KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P,
            KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_T,
            KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_X,
            KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z
            -> {
                // Jumps to the first line starting with the typed character, ignoring case.
                selectItemByFirstChar(event.unicodeChar.toChar())
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                focusNextView(false)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                focusNextView(true)
                return true
            }
            KeyEvent.KEYCODE_TAB -> {
                focusNextTabView(true)
                return true
            }
            KeyEvent.KEYCODE_ENTER -> {
                // No return here, so ENTER also reaches ClientWindow.onKeyEntered after the
                // command is sent.
                onCommand(1L)
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // getItemId returns the position, so selectedItemId is the row index. With 5 lines
                // and row 4 selected, DOWN is consumed and goes no further.
                if (listData.size - 1L == listView.selectedItemId) {return true}
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_VOLUME_UP -> {
                if (0L == listView.selectedItemId) {return true}
            }
        }
        return super.onKeyEntered(keyCode, event)
    }

    // activity specific methods
    override
    /**
     * Reselects the highlighted row, then clears lastSelectedIndex without removing the highlight,
     * so the next selection change is reported again.
     */
    fun gotFocus() {
        super.gotFocus()
        setSelection(adapter.selectedItem)
        resetSelectedItem(false)
    }

    override
    fun setFocus() {
        setSelection(adapter.selectedItem)

        listView.requestFocus()
        listView.requestFocusFromTouch()
        Log.d("list", "element ${handle} call focus")
    }

    // helper methods
    private
    /**
     * Nothing is reported while the control is disabled.
     */
    fun sendListItemChanged() {
        if (!enabled)
            return

        appContext.sendListItemChanged(handle, adapter.selectedItem)
    }

    private
    /**
     * Empty lines are skipped, and the result is an index into the filtered lines. For ["apple",
     * "Banana"], 'b' gives 1. With no match, a sound plays instead.
     */
    fun selectItemByFirstChar(c: Char) {
        val dataWithoutEmpty : MutableList<String> = mutableListOf()
        listData.forEach {if (it.isNotEmpty()) dataWithoutEmpty.add(it)}

        val index: Int = dataWithoutEmpty.indexOfFirst { it[0].uppercaseChar() == c.uppercaseChar() }
        if (index >= 0)
            setSelection(index)
        else
            appContext.playSound()
    }

    private
    /**
     * Scrolls to and highlights row i. Calling setSelection(2) twice in a row reports only once,
     * unless forceSend is set. The adapter is told to redraw either way, so the highlight moves.
     */
    fun setSelection(i: Int, forceSend: Boolean = false) {
        listView.smoothScrollToPosition(i)
        listView.setSelection(i)
        adapter.selectedItem = i

        if (lastSelectedIndex != i || forceSend) {
            sendListItemChanged() // update selection
            lastSelectedIndex = i // save last used index, so that in future we don't send the same index repeatedly
        }
        adapter.notifyDataSetChanged()
    }

    private
    fun initializeLayoutParams() {
        if (listView.layoutParams != null)
            return

        listView.layoutParams = LinearLayout.LayoutParams(0, 0)
    }

    override
    /**
     * The base metric is enlarged by 4 in height and 2 in width per frame.
     */
    fun getFontMetrics(): FontMetric {
        val metric = super.getFontMetrics()
        metric.extentPerFrame.increaseHeight(4)
        metric.extentPerFrame.increaseWidth(2)

        return metric
    }

    // custom adapter
    inner class ListViewAdapter(
            private val context: Context,
            private val dataSource: ArrayList<String>
    ) : BaseAdapter() {

        /**
         * Row drawn highlighted; -1 highlights none.
         */
        var selectedItem: Int = 0

        override
        /**
         * Reuses convertView when given. A selected row is drawn blue with white text only if it
         * has text, so the placeholder row stays white.
         */
        fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val textView: TextView = TextView(context)
            val selectedTextView = if (convertView != null)
                convertView as TextView else
                textView

            selectedTextView.setTypeface(clientFont.fontName, clientFont.fontStyle)
            selectedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clientFont.fontSize)
            selectedTextView.setTextColor(Color.BLACK)
            selectedTextView.text = dataSource[position]

            if (position == selectedItem) {
                if (dataSource[position].isNotEmpty()) {
                    selectedTextView.setBackgroundColor(MainActivity.colorMainBlue)
                    selectedTextView.setTextColor(Color.WHITE)
                } else
                    selectedTextView.setBackgroundColor(Color.WHITE)
            } else
                selectedTextView.setBackgroundColor(Color.WHITE)
            return selectedTextView
        }

        override
        fun getItem(position: Int): Any {
            return dataSource[position]
        }

        override
        fun getCount(): Int {
            return dataSource.size
        }

        override
        fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
