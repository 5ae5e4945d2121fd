/*
 * Base class for windows that wrap one Android view each, with a handle as the window's key, built
 * into a tree of parent and child windows. The second constructor sets the view id to the handle
 * and registers the window with its parent's child list and with the MainActivity. From then on it
 * is driven by Message objects passed to onMessage, which change layout, text, font, colour, style
 * or focus, create child windows, and answer queries with a Reply of bytes. Focus, key and
 * long-click listeners on the view report to the activity and walk up the parent chain for
 * accelerators and focus bookkeeping. Tab navigation orders sibling views by id, and so by handle,
 * and subclasses fill hooks such as setText, setFont, setFontColor and getEssentialView.
 */
package lt.zennenex.hhtview.views

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.support.constraint.ConstraintLayout
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import java.nio.charset.Charset

import kotlin.math.abs
import kotlin.math.roundToInt

import lt.zennenex.hhtview.HHT_F2_BUTTON_ID
import lt.zennenex.hhtview.HHT_STATUS_WAITING_RESPONSE
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.Utils.DisplayUtils
import lt.zennenex.hhtview.Utils.FocusHelper
import lt.zennenex.hhtview.Utils.Font
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.Utils.VirtualKeyboardHelper
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.enums.Styles
import lt.zennenex.hhtview.enums.VirtualKeys
import lt.zennenex.hhtview.models.views.FontMetric
import lt.zennenex.hhtview.models.views.Size

abstract class ClientWindow {
    /**
     * Set by destroy, so a second call does nothing, whether it comes from HHTM_CLOSE or from a
     * parent's destroyChildren.
     */
    private var destroyed = false;
    private var groupStyle = false;
    var id: Long = 0
    /**
     * Children add themselves here in the second constructor. destroyChildren sets it to null,
     * after which the safe calls on it add, remove or visit nothing.
     */
    var childControls: MutableList<ClientWindow>? = null;
    /**
     * Stays -1 until activeChild(childHandle) stores a handle.
     */
    var activeChild: Long = -1;
    var isVisible = false
    val context: Context;
    /**
     * Written only by the second constructor, so windows built with the single-argument
     * constructor keep HHTC_FRAME.
     */
    private var controlType = ControlTypes.HHTC_FRAME;
    var clientFont = Font.createDefault();

    /**
     * parent, view and controlView are set only by the second constructor. On a window made with
     * the single-argument constructor, code that reads them directly throws, while methods that
     * first check isInitialized do not.
     */
    lateinit var parent : ClientWindow;
    /**
     * view gets the id, the listeners, the enabled state and focus. controlView is the control
     * passed in, which gets the position and is the view placed in layout. Both are the same
     * object unless getEssentialView is overridden.
     */
    lateinit var view : View;
    lateinit var controlView : View;

    val appContext : MainActivity;
    var handle: Long = 0;
    protected var instance : ClientWindow? = null;
    /**
     * Holds this window's child on the path to the most recently focused window.
     * notifyChildFocusChange writes it, fixFocus reads it, and destroy clears it.
     */
    var lastFocusedWindow : ClientWindow? = null;
    private var tabStop = true;
    var enabled = true;

    /**
     * A lateinit property cannot be tested for null, so these accessors return null instead of
     * throwing when it is unset.
     */
    open fun getInitializedParent(): ClientWindow? {
        if (this::parent.isInitialized){
            return this.parent;
        }

        return null;
    }

    open fun getInitializedView(): View? {
        if (this::view.isInitialized){
            return this.view;
        }
        return null;
    }

    /**
     * The cast requires the context to be a MainActivity; any other context throws a
     * ClassCastException here.
     */
    constructor(context: Context){
        childControls = mutableListOf();
        this.context = context;
        this.appContext = context as MainActivity;
    }

    /**
     * Order matters here: view must be assigned before its id is set and before setListeners
     * attaches to it. Giving the view the id handle.toInt() is what lets the tab-order code sort
     * siblings by id and map a view back to its window through getWindowByHandle.
     */
    constructor(context: Context, windowType: ControlTypes, handle: Long, parent: ClientWindow, control: View) : this(context) {
        this.instance = this;
        this.view  = getEssentialView(control);
        this.controlView = control;
        this.controlType = windowType;
        this.parent = parent;
        this.handle = handle;

        this.view.id = handle.toInt();
        // If the parent has already been destroyed, its list is null and this window is not
        // recorded as its child.
        this.parent.childControls?.add(this);
        this.appContext.registerWindow(this);
        this.setListeners();
    }

    /**
     * Hook for subclasses whose focusable view is not the control itself. The default uses the
     * control for both roles.
     */
    open fun getEssentialView(control : View): View{
        return control;
    }

    open fun refresh(){

    }

    /**
     * First passes the arrival up the parent chain through onGetMessage. Query messages return a
     * Reply of bytes, while setters and unknown types return null. Any exception thrown in a
     * branch, such as from a null parameter or a data array that is too short, is logged, and null
     * is returned.
     */
    open fun onMessage(message: Message?, context: Context) : Reply?{
        onGetMessage();
        try {
            if (message != null && message.message != null){
                when(message.message){
                    MessageTypes.HHTM_SHOW -> {
                        // A parameter above 0 shows the window, and 0 or a negative value hides
                        // it. A null parameter throws and is logged.
                        if (message.parameter!! > 0)
                            show(true);
                        else
                            show(false);
                    }

                    MessageTypes.HHTM_SETTEXT -> {
                        this.setText(message.dataStringFromDefault() ?: "")
                    }

                    MessageTypes.HHTM_GETRECTANGLE -> {
                        // Four 2-byte values in the order right, bottom, left, top. toShort keeps
                        // only the low 16 bits of each coordinate.
                        var res:ByteArray = ByteArray(0);
                        res+= message.shortToBytes(this.view.right.toShort());
                        res+= message.shortToBytes(this.view.bottom.toShort());
                        res+= message.shortToBytes(this.view.left.toShort());
                        res+= message.shortToBytes(this.view.top.toShort());
                        return Reply(res);
                    }

                    MessageTypes.HHTM_SETRECTANGLE -> {
                        if (message.data != null) {
                            // Data needs at least eight bytes, read as x1, y1, x2, y2. The window
                            // is placed at (x1, y1) and sized by absolute differences. So x1=10,
                            // x2=110 gives width 100, and x1=110, x2=10 also gives width 100 while
                            // x stays 110.
                            val x1 = message.bytesToInteger(message.data!![0], message.data!![1])
                            val y1 = message.bytesToInteger(message.data!![2], message.data!![3])
                            val x2 = message.bytesToInteger(message.data!![4], message.data!![5])
                            val y2 = message.bytesToInteger(message.data!![6], message.data!![7])

                            this.controlView.x = x1.toFloat();
                            this.controlView.y = y1.toFloat();

                            // Both view and controlView get the size; when they are the same
                            // object, the size is written twice.
                            this.view.layoutParams.width = (abs(x2 - x1))
                            this.view.layoutParams.height = (abs(y2 - y1))

                            this.controlView.layoutParams.width = (abs(x2 - x1))
                            this.controlView.layoutParams.height = (abs(y2 - y1))

                            this.controlView.requestLayout();

                            // Parent must be initialized here; on a window built without a parent
                            // this throws and is logged. The control view is the one placed.
                            parent.onChangeChildSize(this.controlView)
                        }
                    }

                    MessageTypes.HHTM_GETFONTMETRICS -> {
                        return Reply(message.shortToBytes(this.getFontMetrics().toShortArray()))
                    }

                    MessageTypes.HHTM_GETFONT -> {
                        // Above version 256 the string is encoded with Kotlin's default UTF-8,
                        // otherwise as US-ASCII.
                        return if (Message.HHTMessageVersion > 256)
                            Reply("${this.clientFont.fontString}\u0000".toByteArray())
                        else
                            Reply("${this.clientFont.fontString}\u0000".toByteArray(Charset.forName("US-ASCII")))
                    }

                    MessageTypes.HHTM_SETSTYLE -> {
                        // The parameter is a bit mask, decoded by setStyle.
                        val styles = message.parameter
                        if (styles != null) {
                            this.setStyle(styles)
                        }
                    }

                    MessageTypes.HHTM_SETFONTCOLOR -> {
                        val colorLong = message.parameter;
                        if (colorLong != null)
                            // getColor turns the packed value into an opaque ARGB int.
                            this.setFontColor(getColor(colorLong))
                    }

                    MessageTypes.HHTM_SETBKCOLOR -> {
                        val colorLong = message.parameter;
                        if (colorLong != null)
                            this.setBackgroundColor(getColor(colorLong))
                    }

                    MessageTypes.HHTM_SETID -> {
                        // This id is separate from handle; handle stays the view id and the lookup
                        // key.
                        val id = message.parameter;
                        if (id != null) {
                            this.id = id;
                            // The F2 button is always enabled and made non-focusable here, whatever
                            // the enable or style messages set earlier.
                            if (this.id == HHT_F2_BUTTON_ID) {
                                this.enable()
                                this.view.isFocusable = false;
                            }
                        }
                    }

                    MessageTypes.HHTM_GETPREFERREDSIZE -> {
                        if (message.data != null) {
                            // The first four bytes are read as width and height limits. With null
                            // data this branch returns nothing, and the method ends with null.
                            val x = message.bytesToInteger(message.data!![0], message.data!![1])
                            val y = message.bytesToInteger(message.data!![2], message.data!![3])

                            val sz = this.preferredSize(Size(x, y));
                            val shrt = message.shortToBytes(sz.width.toShort()) + message.shortToBytes(
                                sz.height.toShort()
                            )
                            return Reply(shrt);
                        }
                    }

                    MessageTypes.HHTM_GETMINIMUMSIZE -> {
                        // By default minimumSize is the view's current laid-out size.
                        val sz = this.minimumSize();
                        val shrt = message.shortToBytes(sz.width.toShort()) + message.shortToBytes(sz.height.toShort())
                        return Reply(shrt);
                    }

                    MessageTypes.HHTM_SETFOCUS -> {
                        // setFocus makes the focus request. The activity's setHandler is then
                        // called with the view and true, whereas the focus listener passes only
                        // the view.
                        this.setFocus();
                        this.appContext.setHandler(this.view, true);
                    }

                    MessageTypes.HHTM_ENABLE -> {
                        if (message.parameter != null) {
                            // 0 disables, any other value enables, and a null parameter is
                            // ignored.
                            if (message.parameter == 0L)
                                this.disable()
                            else
                                this.enable()
                        }
                    }

                    MessageTypes.HHTM_SETFONT -> {
                        if (message.data != null) {
                            // The data must give a non-null string or the !! throws. The stored
                            // clientFont is what HHTM_GETFONT, getFontMetrics and
                            // calculateStringSize read later.
                            this.clientFont = Font.of(message.dataStringFromDefault()!!)
                            this.setFont(this.clientFont);
                        }
                    }

                    MessageTypes.HHTM_CLOSE -> {
                        // The window is hidden first; destroy then unregisters it, tears down its
                        // children and detaches its view.
                        VisibilityUtils.hide(this.view)
                        this.destroy()
                    }

                    MessageTypes.HHTM_GET_ANDROID_VERSION -> {
                        return if (Message.HHTMessageVersion > 256)
                            Reply("1.7.3".toByteArray())
                        else
                            Reply("1.7.3".toByteArray(Charset.forName("US-ASCII")))
                    }

                    MessageTypes.HHTM_TAKE_PHOTO -> {
                        // The handle passed to openCamera is this window's own.
                        if (appContext.hasCamera())
                            appContext.openCamera(this.handle);
                        else
                            EQApplication.showToastMessage("No camera device found.");
                    }

                    MessageTypes.HHTM_CREATE -> {
                        this.createChild(message)
                    }

                    else -> {}
                }
            }
        } catch (e: Exception){
            Logger.log(e.message)
            Logger.log(e.stackTraceToString())
        }
        return null;
    }

    open fun setText(text: String?) {
    }

    open fun setFont(newFont: Font) {
    }

    open fun onChangeChildSize(child: View) {
    }

    /**
     * By default only the code is passed on, to processAccelerators, which walks up the parent
     * chain.
     */
    open fun onKeyEntered(code: Int, event: KeyEvent): Boolean {
        return this.processAccelerators(code);
    }

    /**
     * The default ignores the limits.
     */
    open fun preferredSize(limits: Size): Size {
        return minimumSize()
    }

    open fun minimumSize(): Size {
        // Before layout has run, width and height are 0.
        return Size(this.view.width, this.view.height)
    }

    open fun setBackgroundColor(color: Int) {
        this.view.setBackgroundColor(color);
    }

    open fun setFontColor(color: Int) {

    }

    /**
     * isVisible is recorded even when no view exists yet, so the flag can differ from what is on
     * screen until a view is set.
     */
    open fun show(visible: Boolean) {
        this.isVisible = visible;
        if (this::view.isInitialized){
            if (visible){
                VisibilityUtils.show(this.controlView);
                VisibilityUtils.show(this.view);
            }
            else{
                VisibilityUtils.hide(this.controlView);
                VisibilityUtils.hide(this.view);
            }
        }
    }

    /**
     * lostFocus sends a lost-focus notice to the activity whether or not this view had focus.
     */
    open fun disable() {
        this.view.isEnabled = false;
        this.enabled = false;
        this.lostFocus();
    }

    open fun enable() {
        this.view.isEnabled = true;
        this.enabled = true;
    }

    open fun tabStop(enabled: Boolean) {
        this.tabStop = enabled
    }

    /**
     * Reports focus to the activity, then lets the parent chain record this window and bring it to
     * the front.
     */
    open fun gotFocus() {
        appContext.sendGotFocus(this.handle);
        if (this::parent.isInitialized)
            this.parent.notifyChildFocusChange(this, true);
    }

    /**
     * Every call sets visibility, the enabled state and the tab stop from the mask. So a style
     * without HHTS_DISABLED re-enables a window that HHTM_ENABLE disabled earlier. HHTS_GROUP is
     * only ever set, never cleared. Example: a mask holding only HHTS_VISIBLE shows the window,
     * enables it and clears its tab stop.
     */
    open fun setStyle(styles: Long) {
        if ((styles and Styles.HHTS_VISIBLE.code) != 0L)
            show(true)
        else
            show(false)

        if ((styles and Styles.HHTS_DISABLED.code) != 0L)
            disable()
        else
            enable()

        if ((styles and Styles.HHTS_TABSTOP.code) != 0L)
            tabStop(true);
        else
            tabStop(false);

        if ((styles and Styles.HHTS_GROUP.code) != 0L)
            groupStyle = true;

        if ((styles and Styles.HHTS_EXTENDED.code) != 0L)
        {
        }
    }

    /**
     * Steps in order: unregister from the activity, destroy the children depth-first, drop the
     * listeners, mark the window destroyed, clear the parent's lastFocusedWindow if it points
     * here, and remove the view from its ViewGroup. The window stays in the parent's childControls
     * list; removeFromParent takes it out there.
     */
    open fun destroy(){
        if (!destroyed) {
            this.appContext.unregisterWindow(this);
            destroyChildren();
            this.unsetListeners();
            destroyed = true;
            if (this::parent.isInitialized && this.parent.lastFocusedWindow == this)
                this.parent.lastFocusedWindow = null;
            // Assumes that the view's parent, when present, is a ViewGroup.
            if (view.parent != null)
                (view.parent as ViewGroup).removeView(view);
        }
    }

    /**
     * -1 means there is no parent.
     */
    fun getParentHandle(): Long{
        if (this::parent.isInitialized)
            return this.parent.handle;
        return -1;
    }

    /**
     * Builds a metric from a Paint set to the client font; COMPLEX_UNIT_PX leaves the size
     * unchanged. The average width is half the width of "@.", rounded, and the height is bottom -
     * top + leading. Example: top -20, ascent -18, descent 5, bottom 6 and leading 0 give height
     * 26 and a second extent value of 2 + (-1) = 1.
     */
    open fun getFontMetrics(): FontMetric{
        val paint: Paint = Paint()
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, clientFont.fontSize, context.resources.displayMetrics)
        paint.typeface = this.clientFont.fontName

        val ascent = paint.getFontMetrics().ascent
        val bottom = paint.getFontMetrics().bottom
        val descent = paint.getFontMetrics().descent
        val leading = paint.getFontMetrics().leading
        val top = paint.getFontMetrics().top

        val fmAvgWidth = (paint.measureText("@.") / 2).roundToInt();
        val fmHeight = (bottom-top+leading).roundToInt();

        val fm = FontMetric.newMetric();
        fm.maxFontCharSize.set(fmAvgWidth, fmHeight);
        fm.extentPerLine.set(5, (ascent-top).roundToInt() + (descent-bottom).roundToInt());

        return fm;
    }

    open fun lostFocus(){
        appContext.sendLostFocus(this.handle);
    }

    open fun closeCommander(){
        this.appContext.stopCommander();
    }

    /**
     * Climbs toward the root while this view is attached to a parent view. The root, or a detached
     * window, returns true, so by default every key routed through onKeyEntered counts as
     * consumed.
     */
    open fun processAccelerators(code: Int): Boolean {
        if (this::parent.isInitialized && view.parent != null)
            return parent.processAccelerators(code);
        return true;
    }

    /**
     * Shows the progress pane only if it is not already visible, then updates the status label.
     */
    open fun showAppStatus(text: String) {
        val progressPane = this.appContext.findViewById<ConstraintLayout>(R.id.progressBar)
        if (!VisibilityUtils.isVisible(progressPane))
            appContext.showProgressBar();

        this.changeStatusText(text);
    }

    open fun changeStatusText(text: String) {
        this.appContext.changeStatusLabel(text)
    }

    /**
     * Expects parent to be initialized. Gaining focus is reported only when the parent's view is
     * enabled or the parent has no view; losing focus is always reported. The returned value is
     * always null.
     */
    private fun onFocus(hasFocus: Boolean): View.OnFocusChangeListener? {
        if (hasFocus) {
            if (parent.getInitializedView() != null) {
                if (parent.getInitializedView()!!.isEnabled)
                    this.gotFocus();
            }
            else{
                this.gotFocus();
            }
        }
        else{
            this.lostFocus()
        }

        return null;
    }

    /**
     * Each child destroys its own children first, so the whole subtree is torn down; nulling the
     * list afterwards stops any later add or visit.
     */
    fun destroyChildren() {
        childControls?.forEach { it.destroy() }
        childControls = null;
    }

    /**
     * Clears remoteAppReady and shows the waiting status; resetStatus puts the status text back.
     */
    open fun onCommand(command: Long) {
        this.appContext.sendCommand(this.handle, command);
        changeStatusText(HHT_STATUS_WAITING_RESPONSE);
        MainActivity.remoteAppReady = false;
    }

    /**
     * Unlike getFontMetrics, the font size goes straight into textSize. The returned height is the
     * font size itself, not a measured height.
     */
    fun calculateStringSize(str : String, isBold: Boolean) : Size {
        val paint = Paint();
        paint.textSize = clientFont.fontSize;
        paint.typeface = clientFont.fontName;
        paint.isFakeBoldText = isBold;

        return Size.of(paint.measureText(str), clientFont.fontSize);
    }

    /**
     * Only reattaches the listeners; no view is added.
     */
    fun addViewToParent() {
        setListeners();
    }

    /**
     * A control wrapped in a FrameLayout is looked up one level higher, so the container searched
     * is the one that holds the wrapper.
     */
    fun parentContainer() : ViewGroup{
        val parent = controlView.parent as ViewGroup;
        if (parent is FrameLayout)
            return parent.parent as ViewGroup
        else
            return parent;
    }

    /**
     * Expects the container to be a RelativeLayout; otherwise the cast throws. A found view that
     * is not a tab stop is passed over, in the same direction.
     */
    fun focusNextTabView(forward: Boolean){
        // When no candidate is found after or before this view, the search falls back to the first
        // or last one, so Tab wraps round.
        var nextFocusView : View?;
        val parentView = this.parentContainer() as RelativeLayout
        if (forward)
            nextFocusView = getNextFocusView(parentView, true) ?: getFirstFocusView(parentView, true)
        else
            nextFocusView = getPrevFocusView(parentView, true) ?: getLastFocusView(parentView, true)

        if(nextFocusView == null)
            return;

        // The view id equals the window handle, set in the constructor, which is why the id works
        // as the lookup key.
        val client = appContext.getWindowByHandle(nextFocusView.id);
        if (client!!.tabStop){
            nextFocusView.requestFocus();
            nextFocusView.requestFocusFromTouch()
        }
        else{
            // The search goes on from the found view, wrapping round, to the next tab stop.
            val views = getOrderedChildren(parentView, true)
            val found = views.indexOf(nextFocusView)
            // Example: with five views and the found one at index 4, going forward tries indices
            // 0, 1, 2, 3. Going back from index 0 tries 4, 3, 2, 1. The found view itself is never
            // tried again.
            nextFocusView = (1 until views.size)
                .map { views[Math.floorMod(found + if (forward) it else -it, views.size)] }
                .firstOrNull { !it.isFocused && it.isFocusable && it.isEnabled && it.visibility == View.VISIBLE
                        && it.alpha == 1f && it.layoutParams.width > 1 && appContext.getWindowByHandle(it.id)?.tabStop == true }

            nextFocusView?.let{
                it.requestFocus();
                it.requestFocusFromTouch()
            }
        }
    }

    /**
     * Same search as focusNextTabView, but over the control's direct parent, without descending
     * into FrameLayouts and without checking tab stops.
     */
    fun focusNextView(forward: Boolean){
        val parentView = this.controlView.parent as ViewGroup;
        var nextFocusView : View?;
        if (forward)
            nextFocusView = getNextFocusView(parentView, false) ?: getFirstFocusView(parentView, false)
        else
            nextFocusView = getPrevFocusView(parentView, false) ?: getLastFocusView(parentView, false)

        nextFocusView?.let{
            it.requestFocus();
            it.requestFocusFromTouch()
        }
    }

    /**
     * Recurses to the root first, so each ancestor records as lastFocusedWindow its own child on
     * the path, not the focused window itself. With moveToFront true, each view along the path is
     * also brought to the front of its container.
     */
    fun notifyChildFocusChange(window: ClientWindow, moveToFront: Boolean){
        if (this::parent.isInitialized)
            this.parent.notifyChildFocusChange(this, moveToFront);
        if (this::view.isInitialized){
            if (moveToFront){
                this.view.bringToFront();
            }
        }

        this.lastFocusedWindow = window;
    }

    protected fun resetStatus() {
        this.changeStatusText(EQApplication.HHTView);
    }

    // The colour arrives packed as BGR in the lower three bytes.
    private fun getColor(bgr: Long) : Int{
        // Example: 0x00FF8040 gives red 0x40, green 0x80 and blue 0xFF. Bits above the lower three
        // bytes are ignored, and alpha is always 255.
        return Color.argb(255, (bgr and 0xff).toInt(), ((bgr shr 8) and 0xFF).toInt(), ((bgr shr 16) and 0xFF).toInt());
    }

    /**
     * Scans forward from this view's own index in the id-sorted list, skipping whichever view
     * currently has focus. A candidate must be focusable, enabled, VISIBLE, fully opaque, and
     * wider than 1 in its layout params.
     */
    private fun getNextFocusView(parentView: ViewGroup, deep: Boolean):
            View? {
        var k = getOrderedChildren(parentView, deep).indexOf(this.view);
        for (i in k until getOrderedChildren(parentView, deep).size) {
            if (getOrderedChildren(parentView, deep)[i].isFocused)
                continue;

            if (getOrderedChildren(parentView, deep)[i].isFocusable
                && getOrderedChildren(parentView, deep)[i].isEnabled
                && getOrderedChildren(parentView, deep)[i].visibility == View.VISIBLE
                && getOrderedChildren(parentView, deep)[i].alpha == 1f
                && getOrderedChildren(parentView, deep)[i].layoutParams.width > 1){
                return getOrderedChildren(parentView, deep)[i];
            }
        }
        return null;
    }

    /**
     * A LinearLayout contributes only its first child; when deep is set, a FrameLayout is
     * flattened recursively; any other child is taken as it is. The result is sorted by view id,
     * and so by handle: ids 7, 3, 5 give 3, 5, 7.
     */
    private fun getOrderedChildren(parentView: ViewGroup, deep: Boolean): List<View> {
        val orderedList = mutableListOf<View>();
        for (i in 0 until parentView.childCount){
            val childView = parentView.getChildAt(i);
            if (childView is LinearLayout) {
                orderedList.add(childView.getChildAt(0));
            }
            else if (deep && childView is FrameLayout)
                orderedList.addAll(getOrderedChildren(childView, true));
            else
                orderedList.add(childView);
        }
        return orderedList.sortedWith { view1: View, view2: View ->
            view1.id.compareTo(view2.id)
        }
    }

    /**
     * For wrapping round forward: returns the lowest-id candidate that passes the same checks as
     * getNextFocusView.
     */
    private fun getFirstFocusView(parentView: ViewGroup, deep: Boolean):
            View? {
        for (i in 0 until getOrderedChildren(parentView, deep).size) {
            if (getOrderedChildren(parentView, deep)[i].isFocused)
                continue;

            if (getOrderedChildren(parentView, deep)[i].isFocusable
                && getOrderedChildren(parentView, deep)[i].isEnabled
                && getOrderedChildren(parentView, deep)[i].visibility == View.VISIBLE
                && getOrderedChildren(parentView, deep)[i].alpha == 1f
                && getOrderedChildren(parentView, deep)[i].layoutParams.width > 1){
                return getOrderedChildren(parentView, deep)[i];
            }
        }
        return null;
    }

    /**
     * Mirrors getNextFocusView, going downward. If this view is not in the list, indexOf gives -1,
     * the loop is empty, and null is returned.
     */
    private fun getPrevFocusView(parentView: ViewGroup, deep: Boolean):
            View? {
        var k = getOrderedChildren(parentView, deep).indexOf(this.view);
        for (i in k downTo 0) {
            if (getOrderedChildren(parentView, deep)[i].isFocused)
                continue;

            if (getOrderedChildren(parentView, deep)[i].isFocusable
                && getOrderedChildren(parentView, deep)[i].isEnabled
                && getOrderedChildren(parentView, deep)[i].visibility == View.VISIBLE
                && getOrderedChildren(parentView, deep)[i].alpha == 1f
                && getOrderedChildren(parentView, deep)[i].layoutParams.width > 1){
                return getOrderedChildren(parentView, deep)[i];
            }
        }
        return null;
    }

    /**
     * For wrapping round backward: returns the highest-id candidate that passes the same checks.
     */
    private fun getLastFocusView(parentView: ViewGroup, deep: Boolean):
            View? {
        for (i in getOrderedChildren(parentView, deep).size-1 downTo 0) {
            if (getOrderedChildren(parentView, deep)[i].isFocused)
                continue;

            if (getOrderedChildren(parentView, deep)[i].isFocusable
                && getOrderedChildren(parentView, deep)[i].isEnabled
                && getOrderedChildren(parentView, deep)[i].visibility == View.VISIBLE
                && getOrderedChildren(parentView, deep)[i].alpha == 1f
                && getOrderedChildren(parentView, deep)[i].layoutParams.width > 1){
                return getOrderedChildren(parentView, deep)[i];
            }
        }
        return null;
    }

    /**
     * The parent chain is updated without bringing views to the front. If the view already has
     * focus, no focus-change event will fire, so gotFocus is called directly to report it anyway.
     */
    open fun setFocus() {
        if (this::parent.isInitialized)
            parent.notifyChildFocusChange(this, false);
        if(!this.view.isFocused) {
            this.view.requestFocus();
            this.view.requestFocusFromTouch()
        }
        else{
            this.gotFocus();
        }
    }

    /**
     * Must run after view is set. On gaining focus, the focus listener also records the view id,
     * which fixFocus later uses to restore focus.
     */
    private fun setListeners(){
        this.view.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            this.onFocus(hasFocus)
            if (hasFocus)
            {
                this.appContext.setHandler(view)
                FocusHelper.setLastFocusId(view.id)
            }
        }

        this.view.setOnKeyListener { view: View, keyCode: Int, keyEvent: KeyEvent ->
            fixElements()
            // The key-down of Enter or Back has already gone through onKeyEntered, so its key-up
            // is simply consumed. Only Enter on a Button with empty text also goes to onKeyEntered
            // on key-up.
            if (keyEvent.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)){
               if (keyCode == KeyEvent.KEYCODE_ENTER && this.view is Button && (this.view as Button).text == "")
                   return@setOnKeyListener onKeyEntered(keyCode, keyEvent)
               return@setOnKeyListener true
            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is reported as the escape virtual key.
                onKeyEntered(VirtualKeys.VK_ESCAPE.code, keyEvent)
            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                onKeyEntered(keyCode, keyEvent)
            }
            else{
                // Other actions, such as ACTION_MULTIPLE, are not consumed.
                false
            }
        }

        this.view.setOnLongClickListener {
            // A long press acts as Enter; the default onKeyEntered reads only the code, not this
            // event.
            this.onKeyEntered(KeyEvent.KEYCODE_ENTER, KeyEvent(0, 0));
        }
    }

    protected fun fixElements(){
        // Both settings lookups use !!, so missing device or keyboard settings throw here, inside
        // the key listener.
        val device = SettingsManager.getSettings().device!!;
        val keyboard = device.keyboard!!;
        if (keyboard.isEnabledSoftKeyboard)
            DisplayUtils.stabilizeDisplayBars()
        else
            hideKeyboard();
    }

    /**
     * Hides both the system input method and the app's own keyboard layout, then calls
     * stabilizeDisplayBars.
     */
    protected fun hideKeyboard(){
        val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.hideSoftInputFromWindow(this.view.windowToken, 0);
        val keyboardLayout = EQApplication.mainActivityInstance!!.findViewById<View>(R.id.keyboard_main_container);
        VirtualKeyboardHelper.hide(keyboardLayout);
        DisplayUtils.stabilizeDisplayBars();
    }

    /**
     * Custom navigation takes precedence: in that case the app's keyboard is shown and the
     * soft-keyboard setting is not consulted.
     */
    protected fun showKeyboard(){
        val device = SettingsManager.getSettings().device!!;
        val screens = device.screen!!;
        if (screens.enableCustomNavigation)
            VirtualKeyboardHelper.show()
        else{
            val keyboard = device.keyboard!!;
            if (!keyboard.isEnabledSoftKeyboard)
                return;
            val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clears the three listeners that setListeners attached.
     */
    private fun unsetListeners(){
        this.view.setOnFocusChangeListener(null)
        this.view.setOnKeyListener(null)
        this.view.setOnLongClickListener(null)
    }

    private fun createChild(message: Message){
        // Bytes 0-1 give the control type and bytes 2-3 the id handed to the child constructor.
        // Other types are ignored, and the new object is not kept here.
        val controlType = ControlTypes.from(message.bytesToInteger(message.data!![0], message.data!![1]).toShort());
        val id = message.bytesToInteger(message.data!![2], message.data!![3]).toLong();
        when(controlType){
            ControlTypes.HHTC_FRAME -> ClientRelativeLayout(id, this, this.context);
            ControlTypes.HHTC_LABEL -> ClientTextView(id, this, this.context);
            ControlTypes.HHTC_BUTTON -> ClientButton(id, this, this.context);
            ControlTypes.HHTC_TEXTFIELD -> ClientEditText(id, this, this.context);
            ControlTypes.HHTC_LISTBOX -> ClientListView(id, this, this.context);
            ControlTypes.HHTC_CANVAS -> ClientFrameLayout(id, this, this.context);
            ControlTypes.HHTC_PICTURE -> ClientImageView(id, this, this.context)
            else -> {

            }
        }
    }

    /**
     * Removes only the list entry; the view stays in the hierarchy.
     */
    fun removeFromParent(){
        if (this::parent.isInitialized){
            this.parent.childControls?.remove(this);
        }
    }

    /**
     * Does nothing while any view of the activity has focus. Otherwise it tries, in order, the
     * parent if its handle matches the last focused id, then a sibling with that handle, then the
     * parent's lastFocusedWindow. Needs parent to be initialized.
     */
    open fun fixFocus(view: View) {
        if ((view.context as Activity).currentFocus != null) {
            return;
        }

        if (FocusHelper.lastFocusID != null) {
            if (this.parent.handle == FocusHelper.lastFocusID) {
                this.parent.view.requestFocus();
                this.parent.view.requestFocusFromTouch()
                return;
            }
            else if (this.parent.childControls?.any { it.handle == FocusHelper.lastFocusID } == true) {
                this.parent.childControls?.first { it.handle == FocusHelper.lastFocusID }?.view?.requestFocus();
                this.parent.childControls?.first { it.handle == FocusHelper.lastFocusID }?.view?.requestFocusFromTouch()
                return;
            }
        }

        this.parent.lastFocusedWindow?.view?.requestFocus();
        this.parent.lastFocusedWindow?.view?.requestFocusFromTouch()
    }

    /**
     * Every ancestor up to the root runs onGetMessage, so an override at any level sees the
     * messages sent to all of its descendants.
     */
    open fun onGetMessage() {
        if (this::parent.isInitialized)
            this.parent.onGetMessage();
    }

    /**
     * The activeChild field is written only here.
     */
    fun activeChild(childHandle: Long) {
        if (this.activeChild != childHandle)
            this.activeChild = childHandle;
    }
}
