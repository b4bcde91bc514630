/*
 * Holds one permission-name constant for code to reference.
 */
package com.tutk.abocom.trendnet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tutk.P2PCamLive.permission.C2D_MESSAGE";
    }
}
