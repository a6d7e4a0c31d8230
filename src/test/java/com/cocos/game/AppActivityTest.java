/*
 * Robolectric tests of the launcher activity as the script and the device see it. Each test
 * launches it through Start.launch with both location providers off, sends script messages with
 * JsbBridge.sendToNative, and drives the shadow location manager, the permission shadow and the
 * main looper's clock. The test reads back two things: what the activity sends to the script,
 * collected as strings in script, and what it forwards to SDKWrapper, read from that stub's log
 * tag. Together they pin down the window flags, lifecycle forwarding, the permission prompt, and
 * the getLocation flow: a cached fix first, else one live update within ten seconds, else
 * locationError.
 */
package com.cocos.game;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.cocos.lib.JsbBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Every message the activity sends to the script, in order, as the message, a space and the
     * args; an args of null prints as null, so "locationError null" is an error with no args.
     */
    private final List<String> script = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private AppActivity activity;
    /**
     * Shadow of the activity's own location manager, so providers and fixes set here are what the
     * activity sees.
     */
    private ShadowLocationManager locations;

    /** Launches the app as Start does, with the script side listening. */
    @Before
    public void launch() throws ClassNotFoundException {
        // Set before launch so nothing sent during creation is missed; the stub keeps one static
        // listener, so each test's launch replaces the previous one.
        JsbBridge.setScriptListener((message, args) -> script.add(message + " " + args));
        controller = Start.launch();
        // The cast holds only while the manifest's launcher activity is AppActivity; otherwise
        // every test fails here with a ClassCastException.
        activity = (AppActivity) controller.get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private void send(String message) {
        JsbBridge.sendToNative(message, "");
        // Runs main-looper tasks already due without moving the clock, so work the activity posts
        // in reply has finished before the test asserts.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        // Advances the paused looper's clock by the duration and runs every task due by then, so
        // the ten-second timeouts are tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void grant() {
        // Granted at application level, so the activity's permission checks pass and it has no
        // reason to prompt.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** The JSON of the only message, which must be a location. */
    private JSONObject sentLocation() throws Exception {
        // Requires exactly one message; the substring drops the nine characters of "location ", so
        // "location {"latitude":31.23,...}" parses as its JSON args.
        assertEquals(1, script.size());
        assertTrue(script.get(0), script.get(0).startsWith("location {"));
        return new JSONObject(script.get(0).substring("location ".length()));
    }

    private List<String> sdkCalls() {
        // Each stub method logs only its own name under this tag, so this list is the forwarded
        // calls in order.
        return ShadowLog.getLogsForTag("SDKWrapper").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void launchKeepsScreenOnInitsSdkAndTakesScriptMessages() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        // init must reach the wrapper before any lifecycle callback does.
        assertEquals("init", sdkCalls().get(0));
        send("getLocationPermission");
        // 1000 is the activity's own request code; permissionPromptAndItsAnswers uses it to tell
        // the activity's answers from others.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void lifecycleReachesSdkWrapper() {
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onBackPressed();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned).newIntent(new Intent());
        activity.onLowMemory();
        controller.saveInstanceState(new Bundle()).pause().stop().restart().restoreInstanceState(new Bundle());
        controller.resume().pause().stop().destroy();
        // containsAll ignores order and repeats, so this proves only that each callback was
        // forwarded at least once.
        assertTrue(sdkCalls().containsAll(List.of("init", "onStart", "onResume", "onActivityResult",
                "onBackPressed", "onConfigurationChanged", "onNewIntent", "onLowMemory", "onSaveInstanceState",
                "onPause", "onStop", "onRestart", "onRestoreInstanceState", "onDestroy")));
    }

    @Test
    public void destroyReachesSdkWrapperOnlyAsTaskRoot() {
        // When the activity is not the task root, its destroy must not forward onDestroy to the
        // wrapper.
        shadowOf(activity).setIsTaskRoot(false);
        controller.pause().stop().destroy();
        assertFalse(sdkCalls().contains("onDestroy"));
    }

    @Test
    public void permissionPromptAndItsAnswers() {
        send("getLocationPermission");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        String[] asked = request.requestedPermissions;
        // A grant under code 1000, and any answer under another code, send nothing to the script.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(7, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(List.of(), script);
        // A denial, and the empty arrays Android gives when the prompt is cancelled, each send
        // locationError.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertEquals(List.of("locationError null", "locationError null"), script);
    }

    @Test
    public void noPromptWhenPermissionHeld() {
        grant();
        send("getLocationPermission");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void otherMessagesAreIgnored() {
        send("openShop");
        assertEquals(List.of(), script);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationWithoutPermissionIsAnErrorAndNoPrompt() {
        // Even with GPS on, missing permission fails at once, and getLocation never prompts; only
        // getLocationPermission does.
        locations.setProviderEnabled(GPS_PROVIDER, true);
        send("getLocation");
        assertEquals(List.of("locationError null"), script);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cachedGpsFixIsSentBeforeNetworks() throws Exception {
        grant();
        // GPS has a cached fix with accuracy 5 and network has one at 1, 2; the GPS fix must win.
        Location gps = Start.fix(GPS_PROVIDER, 31.23, 121.47);
        gps.setAccuracy(5f);
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setLastKnownLocation(GPS_PROVIDER, gps);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(NETWORK_PROVIDER, Start.fix(NETWORK_PROVIDER, 1, 2));
        long before = System.currentTimeMillis();
        send("getLocation");
        JSONObject json = sentLocation();
        assertEquals(31.23, json.getDouble("latitude"), 0);
        assertEquals(121.47, json.getDouble("longitude"), 0);
        assertEquals(5, json.getDouble("accuracy"), 0);
        // Fields the fix never set are left out of the JSON rather than sent as zero.
        assertFalse(json.has("altitude") || json.has("speed"));
        // The fix's own time was never set, so a timestamp at or after the send time shows the
        // activity supplies its own.
        assertTrue(json.getLong("timestamp") >= before);
        assertEquals(GPS_PROVIDER, json.getString("provider"));
    }

    @Test
    public void networkFixIsSentWhenGpsHasNone() throws Exception {
        grant();
        Location network = Start.fix(NETWORK_PROVIDER, 1, 2);
        network.setAltitude(30);
        network.setSpeed(2f);
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(NETWORK_PROVIDER, network);
        send("getLocation");
        JSONObject json = sentLocation();
        assertEquals(NETWORK_PROVIDER, json.getString("provider"));
        assertEquals(30, json.getDouble("altitude"), 0);
        assertEquals(2, json.getDouble("speed"), 0);
        // This fix set altitude and speed but no accuracy, so only accuracy is absent.
        assertFalse(json.has("accuracy"));
    }

    @Test
    public void bothProvidersOffIsAnError() {
        grant();
        send("getLocation");
        assertEquals(List.of("locationError null"), script);
        // With both providers off the error is immediate and no update listener is registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void firstLiveUpdateIsSentOnceAndUpdatesStop() throws Exception {
        grant();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        send("getLocation");
        // No cached fix, so the activity waits for a live update and sends nothing yet.
        assertEquals(List.of(), script);
        locations.simulateLocation(Start.fix(GPS_PROVIDER, 48.85, 2.35));
        idle(Duration.ZERO);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Idling past the timeout shows it was cancelled with the update: sentLocation needs
        // exactly one message, so a late locationError would fail it.
        idle(Duration.ofSeconds(10));
        assertEquals(48.85, sentLocation().getDouble("latitude"), 0);
    }

    @Test
    public void noUpdateInTenSecondsIsAnError() {
        grant();
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        send("getLocation");
        // Boundary at 10000 ms: nothing after 9999 ms, then the error after one more, with the
        // listener removed.
        idle(Duration.ofMillis(9999));
        assertEquals(List.of(), script);
        idle(Duration.ofMillis(1));
        assertEquals(List.of("locationError null"), script);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSecondRequestOutlivesTheFirstOnesTimeout() throws Exception {
        // First request at 0 s would time out at 10 s, the second at 5 s at 15 s. After idling to
        // 10.5 s nothing is sent, so the first timeout no longer fires. The fix at 10.5 s is sent,
        // and idling to 15.5 s adds nothing, so the fix cancels the second timeout too.
        grant();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        send("getLocation");
        idle(Duration.ofSeconds(5));
        send("getLocation");
        idle(Duration.ofMillis(5500));
        assertEquals(List.of(), script);
        locations.simulateLocation(Start.fix(GPS_PROVIDER, 48.85, 2.35));
        idle(Duration.ofSeconds(5));
        assertEquals(48.85, sentLocation().getDouble("latitude"), 0);
    }

    @Test
    public void destroyDropsUpdatesAndTimeout() {
        grant();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        send("getLocation");
        // Destroy must remove the listener and cancel the pending timeout, so nothing is sent ten
        // seconds later.
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        idle(Duration.ofSeconds(10));
        assertEquals(List.of(), script);
    }
}
