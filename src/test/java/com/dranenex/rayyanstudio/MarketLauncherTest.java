/*
 * Robolectric tests of how GooglePlayMarketLink opens the app's store page for each
 * MarketLauncher.Market value. Activities that take ACTION_VIEW for a scheme are registered by
 * hand, so each test decides which URI can open. checkActivities makes any other start throw, as a
 * device would. The market field is static and shared between tests, so the After method sets it
 * back to GOOGLE_PLAY.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {
    private Application app;

    @Before
    public void checkActivities() {
        app = RuntimeEnvironment.getApplication();
        // an intent that no app takes throws ActivityNotFoundException, as on a device
        shadowOf(app).checkActivities(true);
    }

    @After
    public void googlePlayBuild() {
        MarketLauncher.market = MarketLauncher.Market.GOOGLE_PLAY;
    }

    /** Lets an app take ACTION_VIEW for the scheme. */
    private void handle(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        // Resolution finds the viewer only when both the activity and its filter are registered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        // The intent is started from the Application rather than an Activity, so it must carry
        // FLAG_ACTIVITY_NEW_TASK. The mask keeps other flags from failing the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    @Test
    public void googlePlayOpensTheMarketThenTheWebPage() {
        handle("market");
        new GooglePlayMarketLink().runIntent(app);
        assertEquals("market://details?id=com.dranenex.rayyanstudio", opened());

        // Once the market: viewer is gone, the market: URI has no taker, so the launcher must fall
        // back to the web address.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("viewer.market", "viewer.market.View"));
        handle("http");
        new GooglePlayMarketLink().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.dranenex.rayyanstudio", opened());
    }

    @Test
    public void amazonOpensItsStoreByPackage() {
        MarketLauncher.market = MarketLauncher.Market.AMAZON;
        handle("amzn");
        new GooglePlayMarketLink().runIntent(app);
        assertEquals("amzn://apps/com.dranenex.rayyanstudio", opened());
        // A query that is not of the form id=... yields the empty string.
        assertEquals("", MarketLauncher.extractPackageName("developer?name=Someone"));
    }

    @Test
    public void customStoreWithoutAnAddressDoesNothing() {
        MarketLauncher.market = MarketLauncher.Market.CUSTOM;
        handle("http");
        new GooglePlayMarketLink().runIntent(app);
        // CUSTOM with no address opens nothing and, unlike the default case, shows no toast
        // either.
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void toastWhenNoAddressOpens() {
        // No viewer is registered here, so nothing opens and the toast appears.
        new GooglePlayMarketLink().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
