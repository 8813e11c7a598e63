/*
 * Checks the app's first moments under Robolectric. After launch it lands on the disabled notice,
 * whose continue button leads to a welcome screen with both register and sign-in showing. A second
 * test checks that the bubbles view has bubbles once started and the main looper has been moved
 * two seconds on.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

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

    @Test
    public void bubblesRiseOnceStarted() {
        launch();
        BubblesView bubbles = (BubblesView) activity.findViewById(R.id.bubbles_view);
        activity.startBubbles();
        // Moves the main looper's clock two seconds forward so that delayed work posted by
        // startBubbles can run before the bubble list is read; without it the list is checked
        // before anything is scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(bubbles.bubbles.isEmpty());
    }
}
