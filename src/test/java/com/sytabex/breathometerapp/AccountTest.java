/*
 * Robolectric tests of the account screens: register, password and Facebook sign-in, the
 * incompatible-phone notice, forgotten password and logout. Each test launches MainActivity
 * through AppTestCase, goes from Welcome to SignInFragment, fills fields and taps, then waits for
 * the next screen or dialog. Success or failure is judged by the token the app keeps in settings
 * under sytabexAccessToken. Accounts are added to the shared test server per test; AppTestCase
 * resets it and the app's singletons before each one, and fails any test in which an uncaught
 * exception was recorded.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import sytabex.breathometerapp.api.ApiClient;

public class AccountTest extends AppTestCase {

    @Before
    public void compatiblePhone() {
        ShadowBuild.setModel("Nexus 5");
    }

    /**
     * Both Welcome buttons, register and sign in, lead to the same SignInFragment, which is
     * returned once its view exists.
     */
    private SignInFragment openSignIn(int welcomeButton) throws Exception {
        launchPastNotice();
        waitForScreen(WelcomeFragment.class);
        click(welcomeButton);
        return waitForScreen(SignInFragment.class);
    }

    /**
     * Looks the field up in the current screen at each call, so it follows screen changes.
     */
    private void type(int id, String text) {
        ((EditText) activity.getCurrentFragment().getView().findViewById(id)).setText(text);
    }

    private EditText field(int id) {
        return (EditText) activity.getCurrentFragment().getView().findViewById(id);
    }

    /**
     * Only the newest alert dialog counts, and only while it is showing with this exact title.
     */
    private void waitForDialog(final int title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && activity.getString(title).equals(shadowOf(dialog).getTitle().toString());
            }
        });
    }

    /**
     * Null means the app holds no token, which the failure tests assert.
     */
    private String token() {
        return settings().getString("sytabexAccessToken", null);
    }

    /**
     * No account exists yet, so the server accepts the registration.
     */
    @Test
    public void registerMakesTheAccountAndGoesOnToSelectDevice() throws Exception {
        openSignIn(R.id.welcome_register);
        type(R.id.sign_in_name, "Ann Lee");
        type(R.id.sign_in_email, "ann@example.com");
        type(R.id.sign_in_password_register, "longenough");
        click(R.id.sign_in_commit);

        waitForScreen(SelectDeviceFragment.class);
        assertNotNull(token());
    }

    /**
     * The address is already taken, the name blank and the password short, so the server refuses;
     * each reason appears as the hint of its own field, the password's as the app's minimum-length
     * string.
     */
    @Test
    public void refusedRegistrationShowsTheServersReasonsInTheFields() throws Exception {
        server.addUser("Ann Lee", "ann@example.com", "longenough");
        openSignIn(R.id.welcome_register);
        type(R.id.sign_in_name, "");
        type(R.id.sign_in_email, "ann@example.com");
        type(R.id.sign_in_password_register, "short");
        click(R.id.sign_in_commit);

        final TextView error = (TextView) activity.getCurrentFragment().getView().findViewById(R.id.sign_in_error_message);
        // The server's answer arrives while waitFor idles the looper, so the hints are read only
        // once the error line is visible.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("name can't be blank", field(R.id.sign_in_name).getHint().toString());
        assertEquals("email has already been taken", field(R.id.sign_in_email).getHint().toString());
        assertEquals(activity.getString(R.string.sign_in_password_min), field(R.id.sign_in_password_register).getHint().toString());
        assertNull(token());
    }

    /**
     * The click is checked with no waiting: with no network the no-internet dialog is already the
     * latest dialog, and the screen stays on SignInFragment.
     */
    @Test
    public void registerWithoutNetworkShowsTheNoInternetDialog() throws Exception {
        openSignIn(R.id.welcome_register);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info is what the app reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.sign_in_commit);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sign_in_no_internet_title), shadowOf(dialog).getTitle().toString());
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    /**
     * The stored token must be the very one the server issued for this account.
     */
    @Test
    public void signInStoresTheTokenAndGoesOnToSelectDevice() throws Exception {
        Map<String, Object> user = server.addUser("Ann Lee", "ann@example.com", "longenough");
        openSignIn(R.id.welcome_sign_in);
        type(R.id.sign_in_username, "ann@example.com");
        type(R.id.sign_in_password, "longenough");
        click(R.id.sign_in_commit);

        waitForScreen(SelectDeviceFragment.class);
        assertEquals(user.get("auth_token"), token());
    }

    /**
     * The network is up but nothing listens at the address, so the request fails, and the app
     * shows the same no-internet dialog.
     */
    @Test
    public void signInThatCannotReachTheServerShowsTheNoInternetDialog() throws Exception {
        int closedPort;
        // Port 0 picks a free port; closing the socket at the end of the try leaves no listener
        // there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Overrides the apiBaseUrl that AppTestCase wrote, before the app is launched.
        settings().edit().putString("apiBaseUrl", "http://127.0.0.1:" + closedPort).commit();
        openSignIn(R.id.welcome_sign_in);
        type(R.id.sign_in_username, "ann@example.com");
        type(R.id.sign_in_password, "longenough");
        click(R.id.sign_in_commit);

        waitForDialog(R.string.sign_in_no_internet_title);
        assertNull(token());
    }

    /**
     * The dialog's message is the server's text, not an app string, and no token is kept.
     */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        server.addUser("Ann Lee", "ann@example.com", "longenough");
        openSignIn(R.id.welcome_sign_in);
        type(R.id.sign_in_username, "ann@example.com");
        type(R.id.sign_in_password, "wrongpassword");
        click(R.id.sign_in_commit);

        waitForDialog(R.string.sign_in_error_signing_in);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid email or password.", shadowOf(dialog).getMessage().toString());
        assertNull(token());
    }

    /**
     * No refusal is set on the session, so the Facebook login succeeds; afterwards the session
     * holds its token and the app has stored a token of its own.
     */
    @Test
    public void facebookSignInSendsTheSessionTokenToTheServer() throws Exception {
        openSignIn(R.id.welcome_sign_in);
        click(R.id.sign_up_with_facebook);

        waitForScreen(SelectDeviceFragment.class);
        assertNotNull(Session.getActiveSession().getAccessToken());
        assertNotNull(token());
    }

    @Test
    public void failedFacebookLoginShowsTheFailureToast() throws Exception {
        openSignIn(R.id.welcome_sign_in);
        // Makes the next login fail, so the app shows its failure toast and stores nothing.
        Session.setRefuseNextLogin(true);
        click(R.id.sign_up_with_facebook);

        // Read right after the click: the toast comes without waiting for the server.
        assertEquals(activity.getString(R.string.facebook_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(token());
    }

    /**
     * An unlisted model puts the notice between Welcome and SignInFragment; continuing records
     * PREFERENCES_DEVICE_NOT_COMPATIBLE, and with that flag set the second trip goes straight to
     * SignInFragment.
     */
    @Test
    public void phoneNotOnTheListShowsTheNoticeOnce() throws Exception {
        // Replaces the model compatiblePhone set.
        ShadowBuild.setModel("robolectric");
        launchPastNotice();
        waitForScreen(WelcomeFragment.class);
        click(R.id.welcome_sign_in);
        waitForScreen(DeviceNotCompatibleFragment.class);

        click(R.id.not_compatible_contact);
        // The contact button starts a chooser; the email intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());

        click(R.id.not_compatible_continue);
        waitForScreen(SignInFragment.class);
        assertTrue(settings().getBoolean("PREFERENCES_DEVICE_NOT_COMPATIBLE", false));

        // Back from SignInFragment returns to Welcome, so the notice's own flag decides the second
        // trip.
        activity.onBackPressed();
        waitForScreen(WelcomeFragment.class);
        click(R.id.welcome_sign_in);
        waitForScreen(SignInFragment.class);
    }

    /**
     * An unknown address gets the server's message and a try-again button; try-again hides the
     * answer, and a known address then gets the app's success text with the address filled in.
     */
    @Test
    public void forgotPasswordSendsTheResetOrShowsTheServersMessage() throws Exception {
        server.addUser("Ann Lee", "ann@example.com", "longenough");
        openSignIn(R.id.welcome_sign_in);
        click(R.id.sign_in_forgot_password);
        ForgotPasswordFragment screen = waitForScreen(ForgotPasswordFragment.class);
        final TextView response = (TextView) screen.getView().findViewById(R.id.forget_password_response);
        // The send button sits in the action bar's custom view, outside the screen's view, so
        // click() cannot find it and performClick is used directly.
        View send = activity.getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout);

        type(R.id.forget_password_email, "nobody@example.com");
        send.performClick();
        waitFor(() -> response.getVisibility() == View.VISIBLE);
        assertEquals("Email not found", response.getText().toString());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.forget_password_try_again).getVisibility());

        click(R.id.forget_password_try_again);
        // click() already idled, so the answer must be hidden with no wait.
        assertEquals(View.GONE, response.getVisibility());
        type(R.id.forget_password_email, "ann@example.com");
        send.performClick();
        waitFor(() -> response.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.forget_password_reset_succeed, "ann@example.com"), response.getText().toString());
    }

    /**
     * Going back while the reset request is still out must leave the app running on
     * SignInFragment.
     */
    @Test
    public void leavingForgotPasswordBeforeTheAnswerIsHarmless() throws Exception {
        server.addUser("Ann Lee", "ann@example.com", "longenough");
        openSignIn(R.id.welcome_sign_in);
        click(R.id.sign_in_forgot_password);
        waitForScreen(ForgotPasswordFragment.class);
        type(R.id.forget_password_email, "ann@example.com");
        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout).performClick();
        activity.onBackPressed();

        // One second of real time lets the reset answer arrive after the screen is gone; a crash
        // then would fail the test in AppTestCase.
        idleFor(1000);
        waitForScreen(SignInFragment.class);
    }

    /**
     * With a token stored before launch, the app opens on SelectDeviceFragment instead of Welcome.
     */
    @Test
    public void logoutClearsTheAccountKeepsTheTutorialFlagsAndReturnsToWelcome() throws Exception {
        signIn();
        // Seeds one tutorial flag and a paired device key, to show which settings logout keeps and
        // which it clears.
        settings().edit().putBoolean("SAW_ORIGINAL_TUTORIAL", true).putString("pairedDeviceSerialKey", "123").commit();
        launchPastNotice();
        waitForScreen(SelectDeviceFragment.class);
        // Opens a Facebook session as well, so logout can be seen to close it.
        Session.openActiveSession(activity, true, null, (session, state, exception) -> { });
        idle();

        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        // Position 5 is the side-menu item this test expects to log out; the row view comes from
        // the adapter so the click carries a real view.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        idle();

        WelcomeFragment welcome = waitForScreen(WelcomeFragment.class);
        assertNull(ApiClient.sharedClient(activity).getAccessToken());
        assertNull(Session.getActiveSession().getAccessToken());
        assertNull(token());
        assertNull(settings().getString("pairedDeviceSerialKey", null));
        assertTrue(settings().getBoolean("SAW_ORIGINAL_TUTORIAL", false));
        // SAW_BREEZE_TUTORIAL was never set, so this only checks that logout did not create it.
        assertFalse(settings().getBoolean("SAW_BREEZE_TUTORIAL", false));
        // The register button, shown again, marks the signed-out Welcome screen.
        assertEquals(View.VISIBLE, welcome.getView().findViewById(R.id.welcome_register).getVisibility());
    }
}
