/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.wellaza.valiantforce;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
            "com.wellaza.valiantforce.permission.C2D_MESSAGE";
    }
}
