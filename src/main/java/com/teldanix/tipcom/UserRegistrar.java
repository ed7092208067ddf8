/*
 * Reads the id from private preferences and, when it is absent, stores a random UUID with a
 * blocking commit; the class-wide lock keeps two first callers from making different ids.
 */
package com.teldanix.tipcom;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this install, made on first use and kept in the app's preferences.
 */
public class UserRegistrar {

    public static synchronized String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tipcom_user", Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", userId).commit();
        }
        return userId;
    }
}
