/*
 * Holds the name of the app's custom products-access permission as a string constant.
 */
package com.bridetro.talkingsmeshariki;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_PRODUCTS="com.bridetro.talkingsmeshariki.ACCESS_PRODUCTS";
    }
}
