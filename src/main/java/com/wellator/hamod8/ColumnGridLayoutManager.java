/*
 * Adjusts a GridLayoutManager's column count on tablets, choosing the count whose column width
 * comes closest to the screen width divided by the configured span count. On attach it recomputes
 * from the RecyclerView's current width. If that width is still 0, it registers a one-shot global
 * layout listener that removes itself and recomputes after layout. The RecyclerView is held weakly
 * and cleared on detach, and the overridden setSpanCount records each value as the starting point
 * for the next computation.
 */
package com.wellator.hamod8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager-derived class that automatically adjusts itself for columns created
 * per best fit of the available tablet screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty and is cleared on detach; while it is empty, computeSpanCount returns its input
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * A one-shot listener: it unregisters itself on the first callback, then applies the
     * recomputed span count to the RecyclerView's layout manager.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, so older releases use
            // the deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This time recalculate for real
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // If the width is still 0 at this point, computeSpanCount registers a fresh listener
            // and leaves the span count unchanged.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The RecyclerView reference must be stored before computing, because computeSpanCount
        // reads its width through recyclerViewRef.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The override records each value in the field, so the next recomputation starts from the
        // span count last applied.
        this.spanCount = spanCount;
    }


    /**
     * Candidates start at initialSpanCount and only count upward, so the result is never below the
     * input. For example, with a screen width of 1200 and an input of 3, the target is 400. At a
     * view width of 2000, counts 3, 4, 5 and 6 give diffs of 266, 100, 0 and 67; the diff rises at
     * 6, so the search stops and returns 5.
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        int result = initialSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            int width = recyclerView.getWidth();
            if (width == 0) {
                // Wait till width is computed
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                // The result stays at the input for now; the listener applies the real count once
                // layout has produced a width.
                viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isTablet(context)) {
                    int bestSpanCount = initialSpanCount;
                    int targetSpanWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    // Try up to 9 candidate column counts
                    for (int i = 0; i < 9; i++) {
                        int spanCountCandidate = initialSpanCount + i;

                        int candidateSpanWidth = width / spanCountCandidate;
                        int diff = Math.abs(candidateSpanWidth - targetSpanWidth);

                        // A candidate replaces the best only when strictly closer, so on a tie the
                        // smaller column count wins.
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestSpanCount = spanCountCandidate;
                        } else if (diff > previousDiff) {
                            // Diff is increasing, so no point in continuing
                            break;
                        }

                        previousDiff = diff;
                    }
                    result = bestSpanCount;
                } else {
                    width = recyclerView.getWidth();
                }
            }
        }
        return result;
    }
}
