/*
 * Wraps a window's Window.Callback so that touch events reach a BehaviorDetector, fed by the given
 * BehaviorLogger, before the window's earlier callback handles them. Every other callback method
 * is passed straight through, with its return value unchanged. The constructor resolves the window
 * from the context, reads its current callback and gives the detector the optional scroll view, so
 * the context must already have a window when the wrapper is built. Because an existing
 * WindowCallback is unwrapped to its own originalCallback, originalCallback is never itself a
 * WindowCallback, and wrappers never nest.
 */
package com.minevel.aideal

import android.content.Context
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
import com.minevel.aideal.ext.getWindow

/**
 * Wraps the window's original callback, passing touch events to the behavior detector
 * before forwarding every call to the original callback.
 */
internal class WindowCallback(
        context: Context,
        behaviorLogger: BehaviorLogger,
        scrollView: View?
) : Window.Callback {
    /**
     * Each wrapper owns its own detector. A newer wrapper on the same window replaces this one, so
     * each touch reaches one detector.
     */
    private val behaviorDetector = BehaviorDetector(context, behaviorLogger)

    /**
     * Read once at construction, while the window still holds its previous callback; a wrapper
     * left there by an earlier startLogging is skipped. Every override delegates here, so a
     * callback set on the window later is not followed.
     */
    private val originalCallback: Window.Callback =
            context.getWindow().callback.let { if (it is WindowCallback) it.originalCallback else it }

    /**
     * Runs after behaviorDetector has been initialised, since property initialisers and init
     * blocks execute in declaration order, so the detector exists when the scroll view is set.
     */
    init {
        behaviorDetector.setScrollableView(scrollView)
    }

    /**
     * The detector only observes the event: its result is ignored, and the original callback's
     * answer alone decides whether the touch counts as consumed.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        behaviorDetector.onTouchEvent(event)

        return originalCallback.dispatchTouchEvent(event)
    }

    /**
     * The remaining overrides add no behaviour; each forwards its arguments and returns the
     * original callback's result, so apart from touch observation the window acts as if it were
     * unwrapped.
     */
    override fun onActionModeFinished(mode: ActionMode?) {
        originalCallback.onActionModeFinished(mode)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return originalCallback.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onCreatePanelMenu(featureId, menu)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback)
    }

    /**
     * The framework calls this overload on API 23 and later; the type is forwarded so the original
     * callback can still choose between primary and floating action modes.
     */
    @RequiresApi(23)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback, type)
    }

    override fun onAttachedToWindow() {
        originalCallback.onAttachedToWindow()
    }

    /**
     * Generic motion, trackball and key events bypass the detector; only dispatchTouchEvent feeds
     * it.
     */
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

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        originalCallback.onPanelClosed(featureId, menu)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return originalCallback.onMenuItemSelected(featureId, item)
    }

    override fun onDetachedFromWindow() {
        originalCallback.onDetachedFromWindow()
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return originalCallback.onPreparePanel(featureId, view, menu)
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

    /**
     * Also API 23 and later; it is forwarded separately so the original callback still receives
     * the SearchEvent.
     */
    @RequiresApi(23)
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return originalCallback.onSearchRequested(searchEvent)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        originalCallback.onActionModeStarted(mode)
    }
}
