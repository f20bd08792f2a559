package com.velsalio.proxymeet;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void startsAsksForLocationAndSwitchesBetweenLogInAndSignUp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.et1));
        assertNotNull(main.findViewById(R.id.et2));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        click(main, "Sign Up");
        Intent toSignUp = waitForStart(main, SignUp.class);
        assertTrue(main.isFinishing());

        SignUp signUp = Robolectric.buildActivity(SignUp.class, toSignUp).setup().get();
        assertNotNull(signUp.findViewById(R.id.etphone));
        click(signUp, "Log In");
        waitForStart(signUp, MainActivity.class);
        assertTrue(signUp.isFinishing());
    }
}
