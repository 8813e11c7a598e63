/*
 * Exposes a single permission name as a compile-time string constant, grouped under a nested
 * permission class.
 */
package com.sytabex.breathometerapp;

public final class Manifest {

	    public static final class permission {
	        public static final java.lang.String MAPS_RECEIVE="com.example.myapp.permission.MAPS_RECEIVE";
	    }
}
