/*
 * Keeps authentication values in one private SharedPreferences file, "auth_shared", behind a
 * single shared instance. Each method fetches that file again from the Context it is given. Writes
 * go through apply(), so they are queued for disk asynchronously and report no failure. Reads
 * return 0 for a missing long and an empty string for a missing string.
 */
package com.kepler.jd.sdk.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("NewApi")
public class AuthPreferences {
    /**
     * Holder idiom: INSTANCE is created only when getInstance first touches Holder, and class
     * loading makes that creation thread-safe.
     */
    private static final class Holder {
        private static AuthPreferences INSTANCE = new AuthPreferences();
    }

    private AuthPreferences() {

    }

    public static final AuthPreferences getInstance() {
        return Holder.INSTANCE;
    }

    public void putString(Context cont, String key, String value) {
        SharedPreferences sp;
        sp = cont.getSharedPreferences("auth_shared", Context.MODE_PRIVATE);

        SharedPreferences.Editor et = sp.edit();

        et.putString(key, value);
        // apply() updates the in-memory map at once, so a getString right after sees the new value
        // even before the disk write ends.
        et.apply();
    }

    public void putLong(Context cont, String key, long value) {
        SharedPreferences sp;
        sp = cont.getSharedPreferences("auth_shared", Context.MODE_PRIVATE);

        SharedPreferences.Editor et = sp.edit();

        et.putLong(key, value);
        et.apply();
    }

    public long getLong(Context cont, String key) {
        SharedPreferences sp;
        sp = cont.getSharedPreferences("auth_shared", Context.MODE_PRIVATE);

        // A stored 0 and an absent key both read as 0.
        return sp.getLong(key, 0);
    }

    public void putInt(Context cont, String key, int value) {
        SharedPreferences sp;
        sp = cont.getSharedPreferences("auth_shared", Context.MODE_PRIVATE);

        SharedPreferences.Editor et = sp.edit();

        et.putInt(key, value);
        et.apply();
    }

    public String getString(Context cont, String key) {
        SharedPreferences sp;
        sp = cont.getSharedPreferences("auth_shared", Context.MODE_PRIVATE);

        // An absent key reads as "", the same as a stored empty string.
        return sp.getString(key, "");
    }
}
