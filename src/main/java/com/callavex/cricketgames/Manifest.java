/*
 * Holds the app's cloud-messaging permission name as a string constant.
 */
package com.callavex.cricketgames;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callavex.cricketgames.permission.C2D_MESSAGE";
    }
}
