package com.velsalio.proxymeet;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    @Test
    public void signUpFillsPreferencesAndOpensScanListAndATakenUsernameIsRefused() throws Exception {
        String username = unique("ann");
        SignUp signUp = signUp("Ann Lee", "Chef and cook", username, "secret", "5551234");
        waitFor(() -> ShadowToast.showedToast("Signed Up Successfully"));
        waitForStart(signUp, ScanList.class);
        SharedPreferences prefs = prefs();
        assertEquals("Ann Lee", prefs.getString("name", null));
        assertEquals("Chef and cook", prefs.getString("bio", null));
        assertEquals(username, prefs.getString("username", null));
        assertEquals("secret", prefs.getString("password", null));
        assertEquals("5551234", prefs.getString("phone", null));
        assertTrue(prefs.getBoolean("Logged", false));

        SignUp again = signUp("Someone Else", "Other", username, "other", "");
        waitFor(() -> ShadowToast.showedToast("Username already taken"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void logInFillsPreferencesFromTheProfileAndAWrongPasswordIsRefused() throws Exception {
        String username = unique("bob & co");
        waitForStart(signUp("Bob Stone", "Bakes bread & cakes", username, "p&ss+word #1", "+1 555 777"), ScanList.class);
        prefs().edit().clear().commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.et1, username);
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the server is unreachable
        try {
            click(main, "Log In");
            waitFor(() -> ShadowToast.showedToast("Login Failed Due To Unexpected Reasons"));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        type(main, R.id.et2, "wrong");
        click(main, "Log In");
        waitFor(() -> ShadowToast.showedToast("Wrong username or password"));
        assertTrue(prefs().getAll().isEmpty());

        type(main, R.id.et2, "p&ss+word #1");
        click(main, "Log In");
        waitFor(() -> ShadowToast.showedToast("Successfully Logged In"));
        waitForStart(main, ScanList.class);
        assertEquals("Bob Stone", prefs().getString("name", null));
        assertEquals("Bakes bread & cakes", prefs().getString("bio", null));
        assertEquals("+1 555 777", prefs().getString("phone", null));
        assertTrue(prefs().getBoolean("Logged", false));
    }

    @Test
    public void aLoggedInUserGoesStraightToScanList() throws Exception {
        prefs().edit().putBoolean("Logged", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStart(main, ScanList.class);
        assertTrue(main.isFinishing());
    }
}
