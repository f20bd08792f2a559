package com.velsalio.proxymeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app against the backend stand-in, reached through the JVM's proxy setting; one stand-in for all tests,
// since ScanList's scan threads outlive their test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final AtomicInteger users = new AtomicInteger();

    static final int port;

    static {
        try {
            port = new ApiServer(0).port();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String unique(String name) {
        return name + users.incrementAndGet();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
    }

    static Intent waitForStart(Activity from, Class<? extends Activity> to) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    // Signs a user up through SignUp, as the app does
    static SignUp signUp(String name, String bio, String username, String password, String phone) {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        type(signUp, R.id.et1, name);
        type(signUp, R.id.et2, bio);
        type(signUp, R.id.et3, username);
        type(signUp, R.id.et4, password);
        type(signUp, R.id.etphone, phone);
        click(signUp, "Sign Up");
        return signUp;
    }
}
