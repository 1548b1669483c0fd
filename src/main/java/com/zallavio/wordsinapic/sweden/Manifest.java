/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.zallavio.wordsinapic.sweden;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.zallavio.wordsinapic.sweden.permission.C2D_MESSAGE";
    }
}
