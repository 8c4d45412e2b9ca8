/*
 * Robolectric tests that drive the install-referrer flow through a broadcast or a deep-link intent
 * and check three results: the referrer saved in the app's shared preferences, the message logged
 * under the UnityPlayer tag, and the receiver's own log lines. Each test reads these back through
 * stored and logged, and tearDown clears UnityPlayer.currentActivity so an activity set by one
 * test cannot make a later test send a message.
 */
package com.garsano.quickhitslots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Receiver named in meta-data by the forwarding test; its static fields keep the last intent
     * and the referrer already saved when it ran, which shows the value was stored before
     * forwarding.
     */
    public static class Forwarded extends BroadcastReceiver {
        static Intent received;
        static String storedBefore;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
            storedBefore = stored(context);
        }
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /**
     * Reads the same preferences file and key that the referrer handling writes; null means
     * nothing was saved.
     */
    static String stored(Context context) {
        return context.getSharedPreferences("com.garsano.quickhitslots", Context.MODE_PRIVATE).getString("Referrer", null);
    }

    private static String logged(String tag) {
        StringBuilder all = new StringBuilder();
        // Each message is followed by a newline, so an exact match also proves only one message
        // was logged; with no logs the result is an empty string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) all.append(item.msg).append('\n');
        return all.toString();
    }

    private void broadcast(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A null referrer leaves the extra out entirely, so there is nothing to store.
        if (referrer != null) intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it must be idled before any assertion
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installBroadcastStoresReferrerAndSendsItToUnity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        broadcast("utm_source=ad");
        assertEquals("utm_source=ad", stored(app));
        assertEquals("Services.OnReferrerReceived:utm_source=ad\n", logged("UnityPlayer"));
        // No meta-data is registered for the receiver here, so forwarding is skipped and only
        // logged.
        assertTrue(logged("InstallReferrerReceiver").contains("cannot find forward meta-data"));
    }

    @Test
    public void referrerIsStoredOnlyWhenFoundAndSentOnlyWithAnActivity() {
        broadcast(null);
        // A null intent and a deep link with no referrer parameter must both leave the preference
        // unset.
        ReferrerUtils.handleReferrer(app, null);
        ReferrerUtils.handleReferrer(app, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?utm=x")));
        assertNull(stored(app));
        broadcast("utm_source=ad");
        assertEquals("utm_source=ad", stored(app));
        // No current activity is set, so the referrer is saved but never sent to Unity.
        assertEquals("", logged("UnityPlayer"));
    }

    @Test
    public void referrerIsForwardedToEachReceiverInMetaData() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = InstallReferrerReceiver.class.getName();
        info.metaData = new Bundle();
        // One entry names a real receiver class and the other a class that does not exist; the
        // test checks that the first gets the referrer and the second's failure is logged.
        info.metaData.putString("game", Forwarded.class.getName());
        info.metaData.putString("missing", "com.example.NoSuchReceiver");
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        broadcast("utm_source=ad");
        assertEquals("utm_source=ad", Forwarded.received.getStringExtra("referrer"));
        assertEquals("utm_source=ad", Forwarded.storedBefore);
        assertTrue(logged("InstallReferrerReceiver").contains("failed forwarding referrer to com.example.NoSuchReceiver"));
    }

    @Test
    public void deepLinkReferrerIsStoredAndSentToUnity() {
        // The referrer query parameter, here friend, is the value that should be stored and sent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?referrer=friend"));
        Activity activity = Robolectric.buildActivity(Activity.class, link).setup().get();
        UnityPlayer.currentActivity = activity;
        ReferrerUtils.handleReferrer(activity, activity.getIntent());
        assertEquals("friend", stored(app));
        assertEquals("Services.OnReferrerReceived:friend\n", logged("UnityPlayer"));
    }
}
