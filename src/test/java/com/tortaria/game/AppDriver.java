package com.tortaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tortaria.game.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the app the way Android and a user would under Robolectric: starts the stand-in server,
 * launches the manifest's launcher entry, plays the system's part (permission answers, started
 * activities) and lets background replies reach the main looper.
 */
public abstract class AppDriver {
    protected GameServer server;
    protected Global g;

    /**
     * Also drops LocalBroadcastManager's static instance, which outlives each test's application:
     * otherwise the receivers of earlier tests' activities (never paused) answer this test's
     * broadcasts.
     */
    @Before
    public void startServer() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        server = GameServer.start();
        g = (Global) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        BillingClient.resetTestHooks();
        if (server != null)
            server.stop();
    }

    /** Stores the seeded player's credentials, as a device that registered before holds them. */
    protected void registerSeededPlayer() {
        g.getLocalStorage().edit()
                .putString(g.getString(R.string.key_player_sn), GameServer.PLAYER_SN)
                .putString(g.getString(R.string.key_id_token), GameServer.PLAYER_ID_TOKEN).apply();
    }

    /** Idles the main looper until the condition holds, letting server replies arrive. */
    protected void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets pending replies and posted work settle: idles the main looper until Global has had no
     * request in flight for a while.
     */
    protected void settle() {
        ThreadPoolExecutor network;
        try {
            Field field = Global.class.getDeclaredField("network");
            field.setAccessible(true);
            network = (ThreadPoolExecutor) field.get(g);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int i = 0, quiet = 0; i < 2000 && quiet < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = network.getTaskCount() == network.getCompletedTaskCount() ? quiet + 1 : 0;
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts ActivityLogin from the launcher and grants the storage permission it asks for. */
    protected ActivityLogin launch() {
        Intent launcher = g.getPackageManager().getLaunchIntentForPackage(g.getPackageName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, launcher).setup().get();
        shadowOf(g).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return login;
    }

    /** Builds and starts the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        if (!expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Logs in as the seeded player from the launcher and returns the main screen. */
    protected ActivityMain launchRegistered() {
        registerSeededPlayer();
        ActivityLogin login = launch();
        waitFor("login", login::isFinishing);
        ActivityMain main = follow(login, ActivityMain.class);
        settle();
        return main;
    }

    /** Clicks the view with this id in the dialog shown last, and lets its handlers run. */
    protected void press(int id) {
        clickInDialog(id);
        settle();
    }

    /** The texts of the dialog shown last, or "". */
    protected static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /** Clicks the view with this id in the dialog shown last. */
    protected static void clickInDialog(int id) {
        Dialog d = dialog();
        if (d == null)
            throw new AssertionError("no dialog is showing");
        d.findViewById(id).performClick();
    }

    protected static final String WECHAT = "com.tencent.mm";

    /** Installs the WeChat app, signed as the SDK checks (its signature is read from the SDK). */
    protected void installWechat() throws Exception {
        String sdk;
        try (InputStream in = BaseResp.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            sdk = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher signature = Pattern.compile("308202eb[0-9a-f]+").matcher(sdk);
        if (!signature.find())
            throw new AssertionError("no WeChat signature in the SDK");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WECHAT;
        wechat.signatures = new Signature[]{new Signature(signature.group())};
        shadowOf(g.getPackageManager()).installPackage(wechat);
    }

    /**
     * Plays the WeChat app's answer: it starts the app's entry activity with the SDK's response
     * intent, which the activity hands to Global.
     */
    protected <T extends Activity> T wechatAnswers(BaseResp resp, Class<T> entry) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://answer";
        Intent answer = new Intent(g, entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, WECHAT));
        return Robolectric.buildActivity(entry, answer).setup().get();
    }

    /** The dialog shown last, or null. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every text a view tree shows, joined by '|'. */
    protected static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join("|", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The names of the fragments shown, depth first. */
    protected static List<String> fragments(AppCompatActivity a) {
        List<String> out = new ArrayList<>();
        fragments(a.getSupportFragmentManager(), out);
        return out;
    }

    private static void fragments(FragmentManager fm, List<String> out) {
        for (Fragment f : fm.getFragments()) {
            if (!f.isVisible())
                continue;
            out.add(f.getClass().getSimpleName());
            fragments(f.getChildFragmentManager(), out);
        }
    }
}
