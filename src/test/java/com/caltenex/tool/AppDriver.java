package com.caltenex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltenex.tool.retrofit.RetrofitClient;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import upgradeserver.UpgradeServer;

/**
 * Drives the app as a person would: started through the manifest's launcher entry, against the
 * upgrade server replacement on a loopback port.
 */
public class AppDriver {

    /**
     * Port 0 lets the system pick a free port. The property makes each later RetrofitClient call
     * target this server.
     */
    public static HttpServer startServer() throws IOException {
        // The data path is relative to the test's working directory.
        HttpServer server = UpgradeServer.start(Paths.get("stubs/server/data"), 0);
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Exactly one launcher entry is expected, so the app is started as the manifest declares
        // it.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        // setup() runs create, start and resume; idle() then runs the root fragment's pending
        // work.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    public static Fragment top(Activity activity) {
        // The fragment shown last in the content container, which is the screen on top.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public static View view(Activity activity, int id) {
        // Gives null when the top screen has no view with that id.
        return top(activity).getView().findViewById(id);
    }

    public static void click(Activity activity, int id) {
        view(activity, id).performClick();
        // Idling after the tap runs the transactions and posted tasks the tap caused.
        idle();
    }

    public static void back(Activity activity) {
        activity.onBackPressed();
        idle();
    }

    /**
     * Collects from now on what reaches RxJava's error handler, which on a device crashes the app.
     */
    public static List<Throwable> recordCrashes() {
        List<Throwable> crashes = new ArrayList<>();
        // The handler stays until RxJavaPlugins.reset(), which the tests call in tearDown.
        RxJavaPlugins.setErrorHandler(crashes::add);
        return crashes;
    }

    /**
     * Goes back at once (by the screen's back arrow where it has one), so that what the background
     * has handed to the main thread meanwhile reaches a screen that is gone.
     */
    public static void leaveNow(Activity activity) {
        View arrow = view(activity, R.id.imv_back);
        if (arrow != null) {
            arrow.performClick();
        } else {
            activity.onBackPressed();
        }
        // Runs the removal now, so that the screen is already gone when idle() delivers queued
        // answers.
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Opens the authorization-code screen of an upgrade type and queries the code.
     */
    public static void query(Activity activity, int typeButton, String code) throws InterruptedException {
        click(activity, typeButton);
        type(activity, R.id.et_authorization_code, code);
        click(activity, R.id.btn_query);
        // A query is done when a version is shown or the hint becomes visible, whether it
        // succeeded or failed.
        waitFor("the query", () -> !text(activity, R.id.tv_version).isEmpty()
                || view(activity, R.id.tv_hint).getVisibility() == View.VISIBLE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep lets background threads move on between checks of the main looper.
            Thread.sleep(20);
        }
    }
}
