package com.raltavik.celebrate.longbeach;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.BookingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Start-up and login jobs: auto-login at the splash, the login form. */
public class StartupLoginTest extends AppTestBase {

    @Test
    public void autoLoginOpensMainScreenWithTheEstate() {
        MainActivity main = loginToMain("resident", "resident123");

        assertNotNull(waitForFragment(main, BookingFragment.class));
        assertEquals(2, main.getShops().size());
        assertFalse(main.getCovers().isEmpty());
        assertEquals("#1E6FA8", preferences().getString("ThemeColor", null));
    }

    @Test
    public void refusedAutoLoginOpensLoginScreen() {
        startFromSplash("resident", "wrong", LoginActivity.class);
    }

    @Test
    public void loginFormOpensMainScreenWithShopsAndCovers() {
        Intent toLogin = startFromSplash("", "", LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        ((EditText) login.findViewById(R.id.field_username)).setText("resident");
        ((EditText) login.findViewById(R.id.field_password)).setText("resident123");
        ((Button) login.findViewById(R.id.btn_login)).performClick();

        Intent toMain = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals(2, main.getShops().size());
        assertFalse(main.getCovers().isEmpty());
    }
}
