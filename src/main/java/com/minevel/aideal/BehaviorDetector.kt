/*
 * Turns touches and scroll changes of one host view into BehaviorLogger calls. Each MotionEvent
 * goes to a gesture detector and a scale detector that share one BehaviorListener.
 * setScrollableView attaches a scroll listener chosen by the view's class, and that listener
 * reports content height, view width and vertical offset. List and grid views keep their scrollY
 * at 0, so their height and offset are estimated from the first visible row.
 */
package com.minevel.aideal

import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView

class BehaviorDetector(
        context: Context,
        private val behaviorLogger: BehaviorLogger
) {
    /**
     * Both detectors share this listener, and it also holds the view given to setScrollableView.
     */
    private val behaviorListener = BehaviorListener()

    private val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, behaviorListener)

    private val gestureDetector: GestureDetector = GestureDetector(context, behaviorListener)

    /**
     * Every event is passed to both detectors, so the caller must forward each MotionEvent here.
     */
    fun onTouchEvent(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleGestureDetector.onTouchEvent(ev)
    }

    /**
     * Passing null clears the listener's view and attaches nothing. A listener attached to an
     * earlier view stays attached, and each call adds another listener.
     */
    fun setScrollableView(scrollView: View?) {
        behaviorListener.view = scrollView

        // ListView and GridView are AbsListView subclasses, so they must be tested before the
        // AbsListView branch. The other branches need API level M for
        // View.setOnScrollChangeListener, so on older devices nothing is attached.
        if (scrollView is RecyclerView) {
            scrollView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // Kept per listener. It drops the first callback, such as the one RecyclerView can
                // send after a layout with dx and dy at 0.
                var firstScrolledEvent = true

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (firstScrolledEvent) {
                        firstScrolledEvent = false
                        return
                    }
                    // RecyclerView's computed range and offset are used instead of scrollY,
                    // because it scrolls its children rather than itself.
                    behaviorLogger.scroll(
                            recyclerView.computeVerticalScrollRange(),
                            recyclerView.width,
                            recyclerView.computeVerticalScrollOffset()
                    )
                }
            })
        } else if (scrollView is WebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener { view, _, scrollY, _, _ ->
                view as WebView
                behaviorLogger.scroll(
                        view.contentHeight,
                        view.width,
                        scrollY
                )
            }
        } else if (scrollView is ListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener { view, _, _, _, _ ->
                view as ListView
                behaviorLogger.scroll(
                        view.contentHeight(view.dividerHeight, 1),
                        view.width,
                        view.contentScrollY(view.dividerHeight, 1)
                )
            }
        } else if (scrollView is GridView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener { view, _, _, _, _ ->
                view as GridView
                behaviorLogger.scroll(
                        view.contentHeight(view.verticalSpacing, view.numColumns),
                        view.width,
                        view.contentScrollY(view.verticalSpacing, view.numColumns)
                )
            }
        } else if (scrollView is AbsListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener { view, _, _, _, _ ->
                view as AbsListView
                behaviorLogger.scroll(
                        view.contentHeight(0, 1),
                        view.width,
                        view.contentScrollY(0, 1)
                )
            }
        }
    }

    /**
     * A list moves its rows and keeps its own scrollY at 0, so the content height and the scroll
     * offset are worked out from the rows, each taken to be as tall as the first one shown plus
     * the spacing below it.
     */
    private fun AbsListView.rowHeight(spacing: Int) = (getChildAt(0)?.height ?: 0) + spacing

    /**
     * Rounds the row count up: (10 + 3 − 1) / 3 = 4 rows for 10 items in 3 columns.
     */
    private fun AbsListView.contentHeight(spacing: Int, columns: Int) =
            (count + columns - 1) / columns * rowHeight(spacing)

    /**
     * Adds the rows above the first visible one to how far its top has moved above the padding.
     * Example: position 6, 3 columns, 108 px rows, top −40, padding 0 gives 216 + 40 = 256. With
     * no child, the padding terms cancel.
     */
    private fun AbsListView.contentScrollY(spacing: Int, columns: Int) =
            firstVisiblePosition / columns * rowHeight(spacing) + paddingTop - (getChildAt(0)?.top ?: paddingTop)
}
