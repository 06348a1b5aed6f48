/*
 * Holds one process-wide run mode in a static field with four named values. The constructor writes
 * that shared field, so creating any instance sets production. Before that, or before a setMode
 * call, the mode is 0 and every is check returns false.
 */
package net.brilazo.yottatenant.utils;

public class RunMode {
    private static int mode;

    public static int TEST = 1;
    public static int DEVELOPMENT = 2;
    public static int STAGING = 3;
    public static int PRODUCTION = 4;

    public RunMode() {
        mode = PRODUCTION;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        RunMode.mode = mode;
    }

    public static boolean isProduction(){
        return mode == PRODUCTION;
    }

    public static boolean isDevelopment(){
        return mode == DEVELOPMENT;
    }

    public static boolean isStaging(){
        return mode == STAGING;
    }

    public static boolean isTest(){
        return mode == TEST;
    }

}
