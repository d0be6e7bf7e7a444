/*
 * Wraps an Android window's callback so that every touch also passes through an AIDGestureDetector
 * that reports to a BehaviorLogger. The window's earlier callback is captured at construction, and
 * every Window.Callback method, including touch dispatch, forwards to it. As a result, the app's
 * own event and menu handling behaves as it did before the wrapper was added. Only
 * dispatchTouchEvent adds work, feeding the detector before forwarding.
 */
package com.minevel.aidealsdk

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

class AIDWindowCallback(context: Context, behaviorLogger: BehaviorLogger, scrollView: View?) : Window.Callback  {
    private val aidGestureDetector = AIDGestureDetector(context, behaviorLogger)
    /**
     * Captured once at construction. A wrapper left on the window by an earlier startLogging is
     * skipped, so each touch reaches one detector.
     */
    private val originalCallback: Window.Callback =
        getWindow(context).callback.let { if (it is AIDWindowCallback) it.originalCallback else it }

    /**
     * The scrollable view is handed to the detector at construction, before the first touch can
     * arrive; a null view is passed through as is.
     */
    init {
        aidGestureDetector.setScrollableView(scrollView)
    }

    /**
     * The detector sees each touch before the app does, so it also records touches that the app's
     * views later consume. Its result is ignored, and the returned value comes only from the
     * original callback, so logging never changes whether an event counts as handled.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        aidGestureDetector.onTouchEvent(event)

        return originalCallback.dispatchTouchEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        originalCallback.onActionModeFinished(mode)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return originalCallback.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu?): Boolean {
        // Menu callbacks turn the nullable Menu or MenuItem into a non-null value before
        // forwarding, so a null argument throws a NullPointerException here.
        return originalCallback.onCreatePanelMenu(featureId, menu!!)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback)
    }

    /**
     * This overload and the SearchEvent one below exist only on API 23 and up, so the platform
     * calls them only on those versions.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback, type)
    }

    override fun onAttachedToWindow() {
        originalCallback.onAttachedToWindow()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchGenericMotionEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return originalCallback.dispatchPopulateAccessibilityEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchTrackballEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyEvent(event)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        return originalCallback.onMenuOpened(featureId, menu!!)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu?) {
        originalCallback.onPanelClosed(featureId, menu!!)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem?): Boolean {
        return originalCallback.onMenuItemSelected(featureId, item!!)
    }

    override fun onDetachedFromWindow() {
        originalCallback.onDetachedFromWindow()
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu?): Boolean {
        return originalCallback.onPreparePanel(featureId, view, menu!!)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        originalCallback.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        originalCallback.onWindowFocusChanged(hasFocus)
    }

    override fun onContentChanged() {
        originalCallback.onContentChanged()
    }

    override fun onSearchRequested(): Boolean {
        return originalCallback.onSearchRequested()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return originalCallback.onSearchRequested(searchEvent)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        originalCallback.onActionModeStarted(mode)
    }
}
