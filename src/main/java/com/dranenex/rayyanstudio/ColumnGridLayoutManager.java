/*
 * Grid layout manager that can replace the preferred column count with a nearby count whose column
 * width, at the RecyclerView's measured width, comes closest to the width each preferred column
 * would have on the available screen width. The count is recalculated on attach; when the view has
 * not been measured yet, a one-shot global-layout listener repeats the calculation after layout.
 */
package com.dranenex.rayyanstudio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; cleared on detach, after which
     * calculateSpanCount just returns the preferred count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<>(null);

    protected int spanCount;

    protected final class SpanCountLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    
        private RecyclerView recyclerView;
    
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    
        /**
         * Removes itself first so it runs once; the older method name is needed before Jelly Bean.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    
            ColumnGridLayoutManager.super
                .setSpanCount(
                    ColumnGridLayoutManager.this.
                        calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * prefCols must be positive, since it divides. Tries prefCols up to prefCols + 8 columns and
     * keeps the count whose width is closest to the target. Example: available width 400, prefCols
     * 2, view width 1080 gives target 200; 2, 3, 4, 5 columns give widths 540, 360, 270, 216 with
     * differences 340, 160, 70, 16, and 6 columns give 180, difference 20, which is worse and
     * growing, so 5 is returned.
     */
    protected final int calculateSpanCount(int prefCols) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return prefCols;
        }

        // Width 0 means no layout pass yet; the preferred count is used for now and the listener
        // recalculates once the width is known.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                new SpanCountLayoutListener(recyclerView));
            return prefCols;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.usesAdaptiveColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int availableWidthDp = ScreenUtils.getAvailableWidth(context);
            int bestCols = prefCols;
            int targetColumnWidth = availableWidthDp / prefCols;
            int bestColumnWidthDiff = Integer.MAX_VALUE;
            int maxExtraCols = 8;
            int prevColumnWidthDiff = Integer.MAX_VALUE;
            int extraCols = 0;
            // try up to maxExtraCols more columns, stop once the column width drifts away again
            while (extraCols <= maxExtraCols) {
                int cols = prefCols + extraCols;
                int columnWidth = recyclerViewWidth / cols;
                int columnWidthDiff = Math.abs(columnWidth - targetColumnWidth);
                if (columnWidthDiff < bestColumnWidthDiff) {
                    bestColumnWidthDiff = columnWidthDiff;
                    bestCols = cols;
                } else {
                    if (columnWidthDiff > prevColumnWidthDiff) {
                        return bestCols;
                    }
                }
                extraCols++;
                prevColumnWidthDiff = columnWidthDiff;
            }
            return bestCols;
        }
        return prefCols;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Goes to super directly so the computed count does not overwrite the stored preferred
        // count.
        super.setSpanCount(
            this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field keeps the count set from outside as the preferred column count; the counts
        // calculated from it go to super alone, so a reattach starts from it again.
        this.spanCount = spanCount;
    }
}
