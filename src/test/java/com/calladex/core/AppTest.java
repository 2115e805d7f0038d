package com.calladex.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: one replacement shop server per sandbox, both server settings pointed at it
 * before the app's classes load, and the few steps every job test takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final ShopServer server = ShopServer.start();
    static {
        System.setProperty("serverPath", server.url());
        System.setProperty("storePath", server.url());
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, with the worker threads' replies, until the condition holds. */
    static void waitFor(BooleanSupplier done) {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 1000 && !ok; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent.setClass(app(), c)).setup().get();
    }

    /**
     * Lets the app's worker threads end and their replies land, so that no late reply or poll of one
     * test reaches the next (the main looper outlives a test).
     */
    @After
    public void settle() {
        quiet();
    }

    /** Runs the main looper until the app's worker threads have ended (downloads, replies, page builds). */
    static void quiet() {
        for (int i = 0, quiet = 0; i < 1000 && quiet < 5; i++) {
            quiet = Thread.getAllStackTraces().keySet().stream().anyMatch(AppTest::busy) ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A thread of the app's own still at work, but for the loops that last as long as their screen. */
    private static boolean busy(Thread t) {
        if (t == Thread.currentThread()) return false;
        boolean app = false;
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().matches(".*\\$(WatchDog|RunAnimation|BannerScrolling|SiteMessageScrolling)")) return false;
            app |= e.getClassName().startsWith("com.calladex.core.");
        }
        return app;
    }

    /** The first view of that type in the tree under root, root included, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = first(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    /** Waits for the activity to start another, and opens that one as the system would. */
    static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
            return Robolectric.buildActivity(c, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Intent nextIntent(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The text of the dialog that is showing now, or "" when none is. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    static void waitForDialog(String text) {
        try {
            waitFor(() -> dialogText().equals(text));
        } catch (AssertionError e) {
            throw new AssertionError("expected dialog " + text + " but shows " + dialogText());
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T click(T a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The first shown view under root whose text is text, or null. */
    static View shown(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = shown(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the view showing text (or its nearest parent that takes taps), as a user would. */
    static void tap(View root, String text) {
        View v = shown(root, text);
        assertTrue("nothing shows " + text, v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Logs the seeded member in through the login screen, as a user would, and opens the shop. */
    static Activity signIn() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.user_email, ShopServer.MEMBER_EMAIL);
        type(login, R.id.user_password, ShopServer.MEMBER_PASSWORD);
        click(login, R.id.login_button);
        return next(login);
    }
}
