/*
 * Stand-in for the Facebook SDK 3 GraphUser (a sign-in service that cannot run here).
 */
package com.facebook.model;

public interface GraphUser {
}
