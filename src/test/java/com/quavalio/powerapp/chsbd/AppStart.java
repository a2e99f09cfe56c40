/*
 * Runs the app end to end under Robolectric and prints each step instead of asserting anything. It
 * starts StubServer, launches IntroActivity from a launcher intent and grants every permission it
 * requests. It then waits for the MainActivity intent and the push-token post, builds MainActivity
 * from that intent, and prints the loaded settings, the page URL and the texts of the dialog
 * before pressing its OK button. print and printTexts tag every line with the screen it came from.
 * StubServer runs for the whole walk, and the AsyncTask executor is overridden only around
 * MainActivity's setup.
 */
package com.quavalio.powerapp.chsbd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.PrefStore;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

/**
 * The start command, no test (its name keeps it out of the normal run):
 * mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * runs the app from its launcher, the permissions granted as a user grants them, into MainActivity
 * against the stand-in server, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Newlines in a view's text become " / ", so each printed entry stays on one output line.
     */
    private static void print(String screen, String what) {
        System.out.println("[" + screen + "] " + what.replace("\n", " / "));
    }

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped together with all
     * of its children, so texts inside GONE or INVISIBLE containers never print, and a TextView
     * with empty text prints nothing.
     */
    private static void printTexts(String screen, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            print(screen, ((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(screen, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        printTexts("IntroActivity", intro.getWindow().getDecorView());

        // The click only queues the permission request; the 100 ms looper idle below lets the
        // queued work run before the request is read back from the shadow.
        intro.findViewById(R.id.permission_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // The request also records a started activity for the system's dialog; taking it here
        // keeps mainStarted from returning it instead of the MainActivity intent.
        shadowOf(intro).getNextStartedActivity();
        print("IntroActivity", "the system asks for " + Arrays.toString(request.requestedPermissions) + "; the user allows all");
        // Granting on the shadow application makes later permission checks pass, consistent with
        // the all-granted array sent to onRequestPermissionsResult.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        print("IntroActivity", "toast: " + ShadowToast.getTextOfLatestToast());
        Intent main = IntroActivityTest.mainStarted(intro);
        print("IntroActivity", "member logged in on the shop: \"" + new PrefStore(app).getString("PREF_USER_ID", "") + "\"");
        print("IntroActivity", "starts " + main.getComponent().getShortClassName() + " " + main.getExtras() + ", finishing: " + intro.isFinishing());
        // The token post happens off the main thread, so this polls up to 100 times at 50 ms,
        // about five seconds, and stops as soon as StubServer has recorded one post.
        for (int i = 0; i < 100 && StubServer.posted("insert_token_new.html").isEmpty(); i++) {
            Thread.sleep(50);
        }
        print("IntroActivity", "push token registered: " + StubServer.posted("insert_token_new.html"));

        // Running tasks inline lets ConfigLoadTask finish during setup and the idle that follows;
        // passing null afterwards restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        print("MainActivity", "ConfigLoadTask got the settings of " + AppConfig.params.get(AppConfig.shopNameKey)
                + ": enddate " + AppConfig.params.get(AppConfig.endDateKey)
                + ", android_version " + AppConfig.params.get(AppConfig.androidVersionKey)
                + ", android_authcode " + AppConfig.params.get(AppConfig.androidAuthCodeKey)
                + " (this app's: \"" + AppUtil.getAuthCode(activity) + "\")");
        print("MainActivity", "intro image shown: " + (activity.findViewById(R.id.intro_image).getVisibility() == View.VISIBLE)
                + ", page: " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        // The latest dialog is taken to be the message dialog shown once the settings have been
        // checked; its OK button is pressed below.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        printTexts("MessageDialog", dialog);
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("MessageDialog", "OK: MainActivity finishing: " + activity.isFinishing());
        StubServer.stop();
    }
}
