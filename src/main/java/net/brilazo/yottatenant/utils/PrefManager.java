/*
 * Static helpers that read and write single keys in one private SharedPreferences file, the same
 * file for every method here. Writes use apply, so the in-memory value changes at once and the
 * disk write happens in the background. Reading a key with a getter of a different type than the
 * one it was saved with throws ClassCastException.
 */
package net.brilazo.yottatenant.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    // save string to shared preference
    public static void saveString(Context ctx, String key, String value) {
        SharedPreferences.Editor pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        pref.putString(key, value);
        pref.apply();
    }

    // save integer  to shared preference
    public static void saveInt(Context ctx, String key, int value) {
        SharedPreferences.Editor pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        pref.putInt(key, value);
        pref.apply();
    }

    // save boolean to shared preference
    public static void saveBool(Context ctx, String key, boolean value) {
        SharedPreferences.Editor pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        pref.putBoolean(key, value);
        pref.apply();
    }

    // get string from shared preference
    public static String getString(Context ctx, String key, String defaultValue) {
        SharedPreferences pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE);

        // Returns defaultValue when the key is absent, so getString(ctx, "TOKEN", "") gives an
        // empty token.
        return pref.getString(key, defaultValue);
    }

    // get integer from shared preference
    public static int getInt(Context ctx, String key, int defaultValue) {
        SharedPreferences pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE);

        return pref.getInt(key, defaultValue);
    }

    // get boolean from shared preference
    public static boolean getBool(Context ctx, String key, boolean defaultValue) {
        SharedPreferences pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    public static void remove(Context ctx, String key) {
        SharedPreferences.Editor pref = ctx.getSharedPreferences("YOTTA_TENNENT_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        // Removing an absent key leaves the file unchanged.
        pref.remove(key).apply();
    }
}
