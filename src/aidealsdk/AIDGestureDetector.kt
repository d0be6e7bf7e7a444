/*
 * Feeds touch events into a gesture detector and a scale detector that share one listener. It also
 * attaches a scroll listener to the given view, which reports content height, view width and
 * vertical offset to the behavior logger. RecyclerView reports through its scroll callbacks.
 * WebView, ListView, GridView and other AbsListView types use the view scroll-change listener,
 * which exists only from API 23. Lists keep their own scrollY at 0, so their height and offset are
 * estimated from row height.
 */
package com.minevel.aidealsdk

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView

internal class AIDGestureDetector(context: Context, private val behaviorLogger: BehaviorLogger) {
    private val aidGestureListener: AIDGestureListener
    private val scaleGestureDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    init {
        aidGestureListener = AIDGestureListener()
        scaleGestureDetector = ScaleGestureDetector(context, aidGestureListener)
        gestureDetector = GestureDetector(context, aidGestureListener)
    }

    fun onTouchEvent(ev: MotionEvent) {
        // Each event goes to both detectors, and neither one stops it from reaching the other.
        gestureDetector.onTouchEvent(ev)
        scaleGestureDetector.onTouchEvent(ev)
    }

    /**
     * On API levels below 23, views other than RecyclerView are only handed to the gesture
     * listener and get no scroll listener.
     */
    fun setScrollableView(scrollView: View?) {
        aidGestureListener.setView(scrollView)

        if (scrollView is RecyclerView) {
            scrollView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                var firstScrolledEvent = true
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The first callback is skipped and not logged as a scroll
                    if (firstScrolledEvent) {
                        firstScrolledEvent = false
                        return
                    }

                    behaviorLogger.scroll(recyclerView.computeVerticalScrollRange(), recyclerView.width, recyclerView.computeVerticalScrollOffset())
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
            })
        }
        else if (scrollView is WebView && SDK_INT >= M) {
            scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                behaviorLogger.scroll((v as WebView).contentHeight, v.width, scrollY)
            }
        }
        else if (scrollView is ListView && SDK_INT >= M) {
            scrollView.setOnScrollChangeListener { v, _, _, _, _ ->
                (v as ListView).let { behaviorLogger.scroll(it.contentHeight(it.dividerHeight, 1), it.width, it.contentScrollY(it.dividerHeight, 1)) }
            }
        }
        else if (scrollView is GridView && SDK_INT >= M) {
            scrollView.setOnScrollChangeListener { v, _, _, _, _ ->
                (v as GridView).let { behaviorLogger.scroll(it.contentHeight(it.verticalSpacing, it.numColumns), it.width, it.contentScrollY(it.verticalSpacing, it.numColumns)) }
            }
        }
        else if (scrollView is AbsListView && SDK_INT >= M) {
            scrollView.setOnScrollChangeListener { v, _, _, _, _ ->
                (v as AbsListView).let { behaviorLogger.scroll(it.contentHeight(0, 1), it.width, it.contentScrollY(0, 1)) }
            }
        }
    }

    /**
     * A list moves its rows and keeps its own scrollY at 0, so the content height and the offset
     * come from the rows, each as tall as the first one shown plus the spacing below it.
     */
    private fun AbsListView.rowHeight(spacing: Int) = (getChildAt(0)?.height ?: 0) + spacing

    /**
     * Ceiling division gives the row count; with no child shown, the row height and so the content
     * height are 0.
     */
    private fun AbsListView.contentHeight(spacing: Int, columns: Int) = (count + columns - 1) / columns * rowHeight(spacing)

    /**
     * Rows above the first visible one, times the row height, plus how far the first child sits
     * above the top padding; with first visible 6, 3 columns, row 100, padding 0 and child top
     * -40, this gives 2 × 100 + 0 + 40 = 240.
     */
    private fun AbsListView.contentScrollY(spacing: Int, columns: Int) =
        firstVisiblePosition / columns * rowHeight(spacing) + paddingTop - (getChildAt(0)?.top ?: paddingTop)


}
