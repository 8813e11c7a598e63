/*
 * Stand-in for the Facebook SDK 3 Response (a sign-in service that cannot run here).
 */
package com.facebook;

public class Response {
}
