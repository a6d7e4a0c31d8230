/*
 * Reads the steps property as a semicolon-separated list and plays each step against a launched
 * app. A step may answer the latest permission prompt, turn on a provider with an optional cached
 * fix, deliver a live GPS fix, advance the main looper's clock or copy text. Any other word goes
 * to the activity as a script message. After each step, due looper tasks run and a newly shown
 * prompt is printed once, while script messages and SDKWrapper log lines also go to standard
 * output. launch and the public fix are shared with the other tests, which start from the same
 * state.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cocos.lib.JsbBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: launches the app as Android does and plays the script and the device, one step of
 * -Dsteps at a time. Run alone: mvn -q test -Dtest=Start -Dsteps="getLocation; ..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Sends log lines, including each SDKWrapper call, to standard output as they are written.
        ShadowLog.stream = System.out;
        JsbBridge.setScriptListener((message, args) -> System.out.println("script <- " + message + " " + args));
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        Application app = activity.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // shown is the last prompt printed, answered the last prompt answered; comparing by
        // identity keeps one prompt from being printed or answered twice.
        ShadowActivity.PermissionsRequest shown = null;
        ShadowActivity.PermissionsRequest answered = null;
        // With no steps property the split gives a single empty step, which the empty case skips;
        // "a;;b" likewise yields an empty step.
        for (String step : System.getProperty("steps", "").split(";")) {
            // Splits off the command from the rest: "gps 31.23 121.47" gives words ["gps", "31.23
            // 121.47"] and numbers ["31.23", "121.47"]; copyText uses its whole rest as the text.
            String[] words = step.trim().split("\\s+", 2);
            String[] numbers = words.length > 1 ? words[1].split("\\s+") : new String[0];
            switch (words[0]) {
                case "":
                    break;
                case "grant":
                case "deny":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    if (request == null || request == answered) {
                        System.out.println("no permission prompt to " + words[0]);
                        break;
                    }
                    answered = request;
                    boolean grant = words[0].equals("grant");
                    if (grant) {
                        // Only a grant changes the application's permissions, so later permission
                        // checks pass; a denial leaves them unchanged.
                        shadowOf(app).grantPermissions(request.requestedPermissions);
                    }
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // As the system's permission screen answers: a result for the activity's request.
                    Intent answer = new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                    // With this prefix Android's dispatch reads the two extras and calls the
                    // activity's onRequestPermissionsResult with the request's own code.
                    shadowOf(activity).internalCallDispatchActivityResult(
                            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
                    break;
                case "gps":
                case "network":
                    String provider = words[0].equals("gps") ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                    locations.setProviderEnabled(provider, true);
                    // A cached fix is set only for exactly two numbers; "gps" alone just enables
                    // the provider.
                    if (numbers.length == 2) {
                        locations.setLastKnownLocation(provider, fix(provider, numbers));
                    }
                    break;
                case "fix":
                    // Live fixes always come from GPS and need two numbers; simulateLocation
                    // delivers them to the registered listeners.
                    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, numbers));
                    break;
                case "wait":
                    // Seconds may be fractional: "wait 0.5" advances 500 ms, and the cast
                    // truncates, so "wait 0.0005" advances nothing.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(numbers[0]) * 1000)));
                    break;
                case "copyText":
                    // Called by reflection with a null target, as copyText is static; an exception
                    // it throws arrives wrapped in InvocationTargetException.
                    Object copied = Class.forName("com.cocos.game.ClipboardHelper")
                            .getMethod("copyText", String.class).invoke(null, words.length > 1 ? words[1] : "");
                    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                    System.out.println("copyText -> " + copied + ", clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
                    break;
                default:
                    // Any other word is sent with empty args, as the tests' send does.
                    JsbBridge.sendToNative(words[0], "");
            }
            // Runs tasks already due without moving the clock, so what the step set off finishes
            // before the prompt check.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
            if (prompt != null && prompt != shown) {
                shown = prompt;
                System.out.println("prompt " + Arrays.toString(prompt.requestedPermissions) + " code " + prompt.requestCode);
            }
        }
        // Ending with destroy lets the activity drop pending updates and timeouts.
        controller.pause().stop().destroy();
    }

    /** Launches the manifest's launcher activity as Android does, with both location providers off. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent decides the activity class; setup takes it through
        // create, start, resume and visible.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        ShadowLocationManager locations = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        // Providers are turned off after setup, so each test or step enables only those it needs.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return controller;
    }

    static Location fix(String provider, double latitude, double longitude) {
        // Only provider and position are set; accuracy, altitude, speed and time stay unset, which
        // the JSON assertions rely on.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static Location fix(String provider, String[] numbers) {
        return fix(provider, Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
    }
}
