package com.velnotix.kq1570;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} that adapts the number of columns
 * so that the width of a column comes close to a desired column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count given to the constructor, the starting point for every recomputation. The
     * adapted counts passed to setSpanCount do not change it.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not hold on to a RecyclerView after it is detached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A one-shot listener. It removes itself first, otherwise the relayout caused by setSpanCount
     * would call it again.
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rcv;

        public SpanUpdateListener(RecyclerView rcv) {
            this.rcv = rcv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rcv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rcv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager) rcv.getLayoutManager();
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Computes the number of spans whose column width comes closest to the desired column width.
     * This tries up to 9 span counts starting at the given one and stops as soon as the
     * difference to the desired column width grows again. If the RecyclerView has not been
     * laid out yet, the computation is repeated after its next layout.
     *
     * @param defaultSpanCount  The span count to start from, returned when no adaptation is possible.
     * @return The chosen number of spans.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rcv = recyclerRef.get();

        if (rcv == null) {
            return defaultSpanCount;
        }

        // A width of 0 means the view is not laid out yet, so the computation waits for the next
        // layout.
        if (rcv.getWidth() == 0) {
            rcv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rcv));
            return defaultSpanCount;
        }

        final Context context = rcv.getContext();

        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return defaultSpanCount;
        }

        int bestSpanCount = defaultSpanCount;
        int prevColumnsDiff = Integer.MAX_VALUE;
        int bestColumnsDiffSoFar = Integer.MAX_VALUE;
        int absColumnsDiff;

        final int width = rcv.getWidth(); // pixels
        // Example: desired grid width 1200 with 3 spans gives 400 per column. At width 1080, 3
        // spans differ by 40 and 4 spans by 130, so the search stops at 3. Only counts at or above
        // the default are tried.
        final int desiredColumnThreshold  = DisplayUtils.getDesiredGridWidth(context) / defaultSpanCount;

        for (int i = 0; i < 9; i++) {
            int spanCount = defaultSpanCount + i;
            absColumnsDiff = Math.abs((width / spanCount) - desiredColumnThreshold);

            if (absColumnsDiff < bestColumnsDiffSoFar) {
                bestColumnsDiffSoFar = absColumnsDiff;
                bestSpanCount = spanCount;
            } else if (absColumnsDiff > prevColumnsDiff) {
                break;
            }

            prevColumnsDiff = absColumnsDiff;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rcv) {
        super.onAttachedToWindow(rcv);

        // Set before computing because computeSpanCount reads this reference.
        recyclerRef = new WeakReference<RecyclerView>(rcv);
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rcv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rcv, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

}
