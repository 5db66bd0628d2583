/*
 * A RecyclerView that drops its adapter every time it leaves the window, via swapAdapter(null,
 * true), which also removes and recycles the current child views; the three constructors only
 * forward to RecyclerView's.
 */
package com.dranenex.rayyanstudio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter once the view is detached.
        swapAdapter(null, true);
    }
}
