package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    @Test
    public void opensOnTheNoticeWhoseButtonLeadsToWelcome() throws Exception {
        launch();
        waitForScreen(DisabledFragment.class);

        click(R.id.disabled_continue_button);
        WelcomeFragment welcome = waitForScreen(WelcomeFragment.class);
        assertEquals(View.VISIBLE, welcome.getView().findViewById(R.id.welcome_register).getVisibility());
        assertEquals(View.VISIBLE, welcome.getView().findViewById(R.id.welcome_sign_in).getVisibility());
    }
}
