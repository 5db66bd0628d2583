package com.dranenex.rayyanstudio;

import android.content.Context;

/**
 * Screen facts for the adaptive grid.
 */
public class ScreenUtils {
    /** Whether grids pick their column count from the screen width (a bool resource). */
    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The screen's available width in dp. */
    public static int getAvailableWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
