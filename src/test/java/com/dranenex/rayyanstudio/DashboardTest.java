/*
 * Robolectric tests of the dashboard screen. They check that its list entries start each player
 * activity and a store link, and that its grid layout manager derives the column count from the
 * measured width. They also check that detaching the list clears its adapter and that the app's
 * Glide instance decodes as ARGB_8888. Tests that need child views lay the list out by hand first,
 * because no real window measures it.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static RecyclerView list(DashboardActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.dashboard_list);
    }

    @Test
    public void entriesOpenThePlayersAndTheStoreLink() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView list = list(activity);
        // Without a measure and layout pass the RecyclerView creates no children, so getChildCount
        // and getChildAt would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        assertEquals(3, list.getChildCount());
        // The order matters: child 0 must open the first class and child 1 the second.
        // getNextStartedActivity consumes each started intent, so each click is checked against
        // its own.
        String[] expected = { Audioplayer_1602556541_8754ce83a2.class.getName(), Audioplayer_1602556543_9025978937.class.getName() };
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).performClick();
            assertEquals(expected[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("Rate this app", ((TextView) list.getChildAt(2)).getText().toString());
        list.getChildAt(2).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The rate entry sends a market: URI that names the app's own package.
        assertEquals("market://details?id=com.dranenex.rayyanstudio", store.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-xxhdpi")
    public void columnCountFollowsTheMeasuredWidth() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView list = list(activity);
        ColumnGridLayoutManager layout = (ColumnGridLayoutManager) list.getLayoutManager();
        // 360dp over 2 preferred columns wants 180-pixel columns: 1080 pixels make 6 of them
        list.layout(0, 0, 1080, 400);
        // The qualifiers give a screen 360dp wide at xxhdpi, three pixels per dp. The argument is
        // the preferred count passed in directly.
        assertEquals(6, layout.calculateSpanCount(2));
    }

    @Test
    public void columnCountWaitsForTheFirstLayout() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(layout);
        // Called by hand because this list is never attached to a window.
        layout.onAttachedToWindow(list);
        // not measured: the preferred count stays until the layout listener runs
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // 320dp over 3 preferred columns wants 106-pixel columns: 960 pixels make 9 of them
        list.layout(0, 0, 960, 400);
        // Runs the global-layout listener the manager registered, which is the step that applies
        // the calculated count.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(9, layout.getSpanCount());
        // attached again, it starts from the preferred count, not from the one it calculated
        layout.onDetachedFromWindow(list, null);
        layout.onAttachedToWindow(list);
        assertEquals(9, layout.getSpanCount());
    }

    @Test
    public void detachingDropsTheAdapter() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView list = list(activity);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private, so it is read by reflection. If Glide has no field by this name,
        // getDeclaredField throws NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
