/*
 * Stand-in for the Facebook SDK 3 SessionState (a sign-in service that cannot run here).
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
