package com.dranenex.rayyanstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Runs started IntentServices as Android would, and records local broadcasts. */
final class Services {
    private Services() {
    }

    /** Runs every started IntentService, delivering broadcasts between them, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
        }
    }

    /** Waits until the IntentService has handled every intent it was started with, then idles. */
    static void drain(IntentService service) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the local broadcasts whose actions start with the prefix. The receivers of earlier
     * tests are dropped: LocalBroadcastManager is a static that outlives a test's application.
     */
    static List<Intent> record(final String prefix) throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED" })
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
