/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service that cannot run here).
 * Opening a session gives an OPENED session with a token of its own making;
 * closing it clears the token. A test may make the next login fail.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static boolean refuseNextLogin;

    private String accessToken;
    private SessionState state = SessionState.CREATED;

    /** Lets a test make the next login fail, as when the user cancels it. */
    public static void setRefuseNextLogin(boolean refuse) {
        refuseNextLogin = refuse;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            final StatusCallback callback) {
        final Session session = new Session();
        activeSession = session;
        if (refuseNextLogin) {
            refuseNextLogin = false;
            session.state = SessionState.CLOSED_LOGIN_FAILED;
        } else {
            session.accessToken = "fb-" + UUID.randomUUID();
            session.state = SessionState.OPENED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(session, session.state, null);
            }
        });
        return session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }
}
